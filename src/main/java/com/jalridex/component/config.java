/*
 * Constants for the local database file location and the server endpoints. Each URL is built once,
 * when the class initializes, by joining serverIP with a page path. Because of that, assigning a
 * new serverIP later does not change the URLs that were already built.
 */
package com.jalridex.component;

public class config {
	public static final String DB_NAME = "tax.db";
	public static final String DB_PATH = "/data/data/com.jalridex.tax/databases/";
	public static  String serverIP = "https://service-bureau.example:444/android2";
	
	public static  String recordURL = serverIP+"/android_record.aspx";//申請紀錄查詢        
	public static  String dataURL   = serverIP+"/android_data.aspx";//地圖資訊
	public static  String dataUpdateURL   = serverIP+"/android_dataUpdate.aspx";//地圖資訊更新
	public static  String submitURL = serverIP+"/android_submit.aspx";//送出單據
	public static  String uploadImgURL = serverIP+"/android_uploadImg.aspx";//上傳檔案
	public static  String reattachImgURL  = serverIP+"/android_reattach.aspx";//重新上傳檔案
	public static  String mailURL = serverIP+"/android_mailurl.aspx";//重新上傳檔案網址
	public static  String cellDataURL = serverIP+"/android_celldata.aspx";//基地臺
	public static  String DownldReplyFile = serverIP+"/DownldReplyFile.ashx";//下載回覆書
}
