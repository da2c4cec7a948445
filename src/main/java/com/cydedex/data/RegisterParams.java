package com.cydedex.data;

import java.io.Serializable;

/**
 * 注册参数
 */
public class RegisterParams implements Serializable 
{
	//登陆类型
	/**邮箱登陆类型*/
	static public final int LOGIN_TYPE_EMAIL = 1;
	/**手机号登陆类型*/
	static public final int LOGIN_TYPE_PHONE = 2;
	/**登陆类型*/
	public int login_type = LOGIN_TYPE_EMAIL;
	
	/**邮箱*/
	public String email = "";
	/**电话国家区域*/
	public String phone_region = "";
	/**手机号*/
	public String phone_number = "";
	/**验证码对应id*/
	public String verify_id = "";
	/**验证码*/
	public String verify_code = "";
	/**密码*/
	public String password = "";
	/**名*/
	public String firstname = "";
	/**姓*/
	public String lastname = "";
	/**生日*/
	public String birthday = "";   
	/**性别*/
	public int gender = 0;
	/**国家*/
	public String country = "";
	/**省份*/
	public String location_level1 = "";
	/**市或洲*/
	public String location_level2 = "";
	/**目前所在区*/
	public String location_level3 = "";
	/**邮编*/
	public String zip_code = "";
	/**是否接收新闻简报*/
	public int keep_informed = 1;
	/**注册类型*/
	public int type = 0;
}
