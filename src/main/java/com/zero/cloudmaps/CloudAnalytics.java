/*
 * Reports an analytics token to a fixed endpoint. onResume reads the CLOUD_CHANNEL value from the
 * application's manifest meta-data into a static field, then starts a background thread. The
 * thread builds four form pairs: a constant type, the channel, the token and a checksum. It posts
 * them unless the token is empty.
 */
package com.zero.cloudmaps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sinnk.Md5;
import com.zero.toolset.net.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

 public class CloudAnalytics {
 	
 	public final static String URLVERIFY="http://analytics.example/interface/b2b.ashx";
 	/**
 	 * Shared between onResume and its thread: written before the thread starts, read inside run,
 	 * and overwritten by each later call.
 	 */
 	static String channel;
 
 	/**
 	 * 入口: reads the CLOUD_CHANNEL meta-data and reports the token in the background
 	 * @param mContext
 	 * @param token
 	 */
 	public static void onResume(final Context mContext,final String token)
 	{
 		ApplicationInfo appInfo = null;
 		
 	     try {
 	             appInfo = mContext.getPackageManager()
 	                    .getApplicationInfo(mContext.getPackageName(),
 	                            PackageManager.GET_META_DATA);
 	            
 	         } catch (PackageManager.NameNotFoundException e) {
 	             e.printStackTrace();
 	         }
 	     channel=appInfo.metaData.getString("CLOUD_CHANNEL");
 	     new Thread(){
 		   	
     		@Override
     		public void run() {
     			List<NameValuePair> params = new ArrayList<NameValuePair>();
 
 				BasicNameValuePair tp =new BasicNameValuePair("type", "analytics");
 				BasicNameValuePair nm=new BasicNameValuePair("name", channel);
 				BasicNameValuePair dt=new BasicNameValuePair("token", token);
 				// The checksum is the MD5 of token, channel and a fixed suffix, joined in that
 				// order.
 				BasicNameValuePair md=new BasicNameValuePair("abc", Md5.getMD5(token+channel+"SALT_PLACEHOLDER"));
 				
 				params.add(tp);
 				params.add(nm);
 				params.add(dt);
 				params.add(md);
 				
     			try {
     				// An empty token skips the post, though the pairs are still built; a null
     				// token still passes this check.
     				if(!"".equals(token))
     				{
     					HttpUtil.doPost(params,URLVERIFY);
     				}
     			} catch (Exception e) {				
     				// Post failures are only printed; nothing is retried.
     				e.printStackTrace();
     			}
     		}
 		
 	     }.start();
 	}
 	
 }
