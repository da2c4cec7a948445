/*
 * Holds the parsed reply of a face search call as plain serializable beans. The outer object
 * carries a result string and one FaceSearchData, which holds a device list, lists of registered
 * and unregistered faces, and two partition counts. Nested static classes RegisteredFace,
 * UnregisteredFace and FaceDevice describe the list elements. Every class only stores and returns
 * values through getters and setters, with no checks and no copies, so callers share list
 * instances with these objects. Each class pins its own serialVersionUID, so Java serialization
 * checks compatibility against that constant rather than a hash computed from the class shape.
 */
package com.cydedex.data;

import java.io.Serializable;
import java.util.List;

/**
 * Top-level reply: result reports the call outcome as text and data carries the payload, and both
 * stay null until set.
 */
public class FaceSearchResponse implements Serializable {

    /**
     * Fixed stream identifier; changing it makes previously serialized FaceSearchResponse objects
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -1152573879944391025L;

    /**
     * Payload of the reply. None of its fields are initialized here, so the three lists read back
     * as null and the two counts as 0 until a setter fills them.
     */
    public static class  FaceSearchData implements Serializable{
        private static final long serialVersionUID = 3098398157434834877L;

        //设备
        private List<FaceDevice> devlist;
        //未登记人脸
        private List<UnregisteredFace> noregfacemember;
        //人脸识别的分区数量
        private int	recognitionnum;
        //注册过人脸
        private List<RegisteredFace> regfacemember;
        //未知人脸的分区数量
        private int unknownfacesnum;

        /**
         * Returns the stored list itself, not a copy, so adding or removing devices through it
         * changes this object.
         */
        public List<FaceDevice> getDevlist() {
            return devlist;
        }

        public List<UnregisteredFace> getNoregfacemember() {
            return noregfacemember;
        }

        /**
         * Number of partitions reported for recognized faces; it is 0 when never set, which cannot
         * be told apart from a real zero.
         */
        public int getRecognitionnum() {
            return recognitionnum;
        }

        public List<RegisteredFace> getRegfacemember() {
            return regfacemember;
        }

        /**
         * Partition count for unknown faces; like recognitionnum it defaults to 0.
         */
        public int getUnknownfacesnum() {
            return unknownfacesnum;
        }

        /**
         * Keeps the caller's list reference, so later changes to that list show through
         * getDevlist.
         */
        public void setDevlist(List<FaceDevice> devlist) {
            this.devlist = devlist;
        }

        public void setNoregfacemember(List<UnregisteredFace> noregfacemember) {
            this.noregfacemember = noregfacemember;
        }

        public void setRecognitionnum(int recognitionnum) {
            this.recognitionnum = recognitionnum;
        }

        public void setRegfacemember(List<RegisteredFace> regfacemember) {
            this.regfacemember = regfacemember;
        }

        public void setUnknownfacesnum(int unknownfacesnum) {
            this.unknownfacesnum = unknownfacesnum;
        }

        /**
         * One registered person: a single name, id and photo plus a list of face image URLs, tied
         * to the owning user by user_id.
         */
        public static class RegisteredFace implements Serializable{
            private static final long serialVersionUID = 1969480326334868510L;
            //注册人脸名字
            private String face_name;
            //注册人脸信息
            private  List<String> face_url;
            //注册人员标示
            private String	people_id;
            //注册图像信息
            private String photo_url;
            //所属用户用户ID
            private String	user_id;


            public String getFace_name() {
                return face_name;
            }

            /**
             * face_url is a list while photo_url is a single string, so one registered person can
             * carry several face images alongside one photo.
             */
            public List<String> getFace_url() {
                return face_url;
            }

            public String getPeople_id() {
                return people_id;
            }

            public String getPhoto_url() {
                return photo_url;
            }

            public String getUser_id() {
                return user_id;
            }

            public void setFace_name(String face_name) {
                this.face_name = face_name;
            }

            public void setFace_url(List<String> face_url) {
                this.face_url = face_url;
            }

            public void setPeople_id(String people_id) {
                this.people_id = people_id;
            }

            public void setPhoto_url(String photo_url) {
                this.photo_url = photo_url;
            }

            public void setUser_id(String user_id) {
                this.user_id = user_id;
            }
        }

        /**
         * A group of faces that matched no registered person, keyed by partition; face_id and
         * face_url are separate lists, and nothing here checks that their sizes agree.
         */
        public static class UnregisteredFace implements Serializable{
            private static final long serialVersionUID = -1426098560010384688L;
            //原始照片对应图像图片ID列表
            private List<String>  face_id;
            //原始照片图像URL列表
            private List<String>  face_url;
            //图像分区标识
            private int		partition;

            public List<String> getFace_id() {
                return face_id;
            }

            public List<String> getFace_url() {
                return face_url;
            }

            /**
             * partition is a plain int that defaults to 0, so an unset partition reads the same as
             * partition 0.
             */
            public int getPartition() {
                return partition;
            }

            public void setFace_id(List<String> face_id) {
                this.face_id = face_id;
            }

            public void setFace_url(List<String> face_url) {
                this.face_url = face_url;
            }

            public void setPartition(int partition) {
                this.partition = partition;
            }
        }

        /**
         * One camera channel as listed in devlist; its switches and flags are raw ints with no
         * constants defined here, so callers compare them against plain numbers.
         */
        public static class FaceDevice implements Serializable{
            private static final long serialVersionUID = 4081588851006344716L;
            //设备通道
            private int channel_id;
            //设备名称
            private String device_name;
            //设备的型号名称
            private String device_type;
            //人脸识别功能开关
            private 	int	faceswitch;
            //人脸分区 ID
            private int	id;
            //是否开通 CVR
            private	int	if_cvr;
            //是否启用 IP 地址
            private	int	ipenable;
            //物理设备ID
            private String	physical_id;
            //设备的通道图像 URL
            private String pic_url;
            //设备状态
            private 	int status;
            //是否支持 CVR
            private 	int support_cvr;
            //类型
            private	int type;

            public int getChannel_id() {
                return channel_id;
            }

            public String getDevice_name() {
                return device_name;
            }

            public String getDevice_type() {
                return device_type;
            }

            public int getFaceswitch() {
                return faceswitch;
            }

            /**
             * id is the face partition id per its field comment, not a device identifier;
             * physical_id and channel_id identify the device.
             */
            public int getId() {
                return id;
            }

            public int getIf_cvr() {
                return if_cvr;
            }

            public int getIpenable() {
                return ipenable;
            }

            public String getPhysical_id() {
                return physical_id;
            }

            public String getPic_url() {
                return pic_url;
            }

            public int getStatus() {
                return status;
            }

            public int getSupport_cvr() {
                return support_cvr;
            }

            public int getType() {
                return type;
            }

            public void setChannel_id(int channel_id) {
                this.channel_id = channel_id;
            }

            public void setDevice_name(String device_name) {
                this.device_name = device_name;
            }

            public void setDevice_type(String device_type) {
                this.device_type = device_type;
            }

            public void setFaceswitch(int faceswitch) {
                this.faceswitch = faceswitch;
            }

            public void setId(int id) {
                this.id = id;
            }

            public void setIf_cvr(int if_cvr) {
                this.if_cvr = if_cvr;
            }

            public void setIpenable(int ipenable) {
                this.ipenable = ipenable;
            }

            public void setPhysical_id(String physical_id) {
                this.physical_id = physical_id;
            }

            public void setPic_url(String pic_url) {
                this.pic_url = pic_url;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public void setSupport_cvr(int support_cvr) {
                this.support_cvr = support_cvr;
            }

            public void setType(int type) {
                this.type = type;
            }

        }
    }

    //接口调用结果
    private String result;
    /**
     * Stays null until setData is called, so readers must check it before walking the nested
     * lists.
     */
    private FaceSearchData data;

    public FaceSearchData getData() {
        return data;
    }

    /**
     * result is free text; no values for it are defined or checked here.
     */
    public String getResult() {
        return result;
    }

    public void setData(FaceSearchData data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
