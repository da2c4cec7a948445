/*
 * Serializable record for one cloud-disk file, mapped by the DAO annotations to the cloud_memory
 * table, with plain getters and setters that store values without checks. CloudMemoryFragment
 * fills name, path, size, createTime, hash, server, mime, state and isUpload for picked files,
 * matches them to cached entries by hash, and reads id, server, mime, path, trans and duration to
 * start an upload.
 */
package com.cydedex.cloud_memory;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DBTableAnnotation(tableName = "cloud_memory")
public class CloudFile implements Serializable
{
   private static final long serialVersionUID = 1L;

   /*文件名称*/
   private String name = "";
   /**
    * Flagged unique through DBFieldAnnotation; the fragment leaves it empty on newly picked files
    * and uploads the items CacheManager hands back instead.
    */
   @DBFieldAnnotation(isUnique = true)
   private String id = "";

   /*文件类型*/
   private String mime = "";

   /*文件大小*/
   private long size = 0;

   /*文件状态*/
   private int state = 0;

   /*缩略图地址*/
   private String thume = "";

   /*本地数据是否存在*/
   private boolean exists = false;

   /**
    * The fragment stores an uppercase MD5 of the file content here and matches newly picked files
    * against cached ones by this value.
    */
   @DBFieldAnnotation
   private String hash = "";
   /*已经上传的大小*/
   private long trans = 0;
   /*文件当前传输速度*/
   private int speed = 0;
   /*文件时长*/
   private long duration = 0;
   /*文件路径*/
   private String path = "";
   /*文件所在的上传服务器*/
   private String server = "";

   /* 下载的url */
   private String downloadUrl;

   /* 是否是下载类型 */
   private boolean isDownload = false;

   /* 是否是上传类型 */
   private boolean isUpload = false;

   /* 文件创建时间 */
   private long createTime = 0;
   /* 文件修改时间 */
   private int modifyTime = 0;
   /* 操作时间 */
   private long handleTime = 0;
   /* 存储空间限额 */
   private int limit = 0;
   /* 已存储空间大小 */
   private long limitSize = 0;
   /* 存储空间权限数据 */
   private List<?> limitData = new ArrayList<Object>();

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * downloadUrl has no initial value, so this returns null until setDownloadUrl is called,
	 * unlike the other String fields, which start empty.
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public long getDuration() {
		return duration;
	}

	public boolean getExists() {
		return exists;
	}

	public long getHandleTime() {
		return handleTime;
	}

	public String getHash() {
		return hash;
	}

	public String getId() {
		return id;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller change this object.
	 */
	public List<?> getLimitData() {
		return limitData;
	}

	public long getLimitSize() {
		return limitSize;
	}

	public String getMime() {
		return mime;
	}

	public int getModifyTime() {
		return modifyTime;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getServer() {
		return server;
	}

	public long getSize() {
		return size;
	}

	public int getSpeed() {
		return speed;
	}

	/**
	 * CloudMemoryFragment sets 0 for newly picked files, 3 after a successful upload and 8 after a
	 * failed one, and does not re-upload a cached entry already at 3.
	 */
	public int getState() {
		return state;
	}

	public String getThume() {
		return thume;
	}

	public long getTrans() {
		return trans;
	}

	public boolean isIsDownload() {
		return isDownload;
	}

	public boolean isIsUpload() {
		return isUpload;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public void setHandleTime(long handleTime) {
		this.handleTime = handleTime;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public void setIsUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Keeps the given list reference as is; null is accepted and is then returned by getLimitData.
	 */
	public void setLimitData(List<?> limitData) {
		this.limitData = limitData;
	}

	public void setLimitSize(long limitSize) {
		this.limitSize = limitSize;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public void setModifyTime(int modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setThume(String thume) {
		this.thume = thume;
	}

	public void setTrans(long trans) {
		this.trans = trans;
	}



}
