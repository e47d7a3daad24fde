/*
 * Sends one command to the device as an HTTP GET on a background thread and hands the reply to a
 * Handler. doInBackground stores the first argument as the command, then SendReqCMD builds the URL
 * from the saved device address, adds a Basic Authorization header, reads the whole body and posts
 * it as message 192, or posts the exception text as message 189. The handler field is static, so
 * the handler from the most recently constructed instance receives the results of every instance.
 */
package com.dalvitra.share.fileinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TCPClient extends AsyncTask<String, Void, Void> {
	
	private String reqUrl;
	private String cmdStr;
	private String ipAddr;
	private static Handler mHandler = null; 
	
    private String makeUrl() {
 	   String url = "http://";

 	   url += ipAddr;
 	   
 	   url += "/";
 	   url += cmdStr;
 
 	   saveLogFile(url);
 	   
 	   return url;
    }
    
    /**
     * The device address comes from the app's private settings, falling back to the default shown
     * when none has been saved.
     */
    public TCPClient(Context context, Handler handler) {
    	mHandler = handler;
    	ipAddr = context.getSharedPreferences("setting_info_save", Context.MODE_PRIVATE)
    			.getString("ipaddress_info_key", "192.168.168.1");
    }

    /**
     * Expects cmdStr to be set, as doInBackground does; with a null command the timeout check
     * below throws before the try, so no message is sent.
     */
    public void SendReqCMD() {
         reqUrl = makeUrl();
         DEBUG("Req URL : "+ reqUrl);
        
         HttpClient mHttpClient = new DefaultHttpClient();       
         HttpGet mHttpGet = new HttpGet(reqUrl);  
        
         // basic authorization for the device
         String auth = "admin" + ":" + "admin";
         mHttpGet.setHeader("Authorization", "Basic "
 		        + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        
         HttpParams param = new BasicHttpParams();
         // Only this exact command, compared ignoring case, gets 100000 ms connect and read
         // timeouts; every other command gets 50000 ms.
         if (cmdStr.equalsIgnoreCase("httpapi.asp?command=updateFW;203.0.113.10:8010/up_softwares")) {
     	    HttpConnectionParams.setConnectionTimeout(param, 100000);
     	    HttpConnectionParams.setSoTimeout(param, 100000);
         } else {
     	    HttpConnectionParams.setConnectionTimeout(param, 50000);
     	    HttpConnectionParams.setSoTimeout(param, 50000);
         }
        
         mHttpGet.setParams(param);
        
         String httpResult = "";
         Message msg = new Message();
           	     
         try {
             HttpResponse httpResponse = mHttpClient.execute(mHttpGet);
             HttpEntity entity = httpResponse.getEntity();
             InputStream is = entity.getContent();
             BufferedReader mBufferedReader = new BufferedReader(
 		         new InputStreamReader(is));
             String line = null;
             // readLine strips line endings, so a body of two lines a and b arrives as ab.
             while ((line = mBufferedReader.readLine()) != null) {
         	     httpResult = httpResult + line;
             }
             mBufferedReader.close();
             msg.what = 192;
             DEBUG("Result : "+ httpResult);
             saveLogFile(httpResult);
             msg.obj = httpResult;
             if(mHandler != null) {
         	     mHandler.sendMessage(msg);
         	     DEBUG("Send result successly");
             }  
         } catch (Exception e) {
        	 // Any failure, including timeouts and unknown hosts, is reported as message 189
        	 // carrying the exception's text.
        	 e.printStackTrace();
         	 httpResult = e.toString();  	           
         	 DEBUG("ERROR : " + httpResult);
         	 saveLogFile(httpResult);
             msg.what = 189;
             msg.obj = httpResult;
             if (mHandler != null) {
         	     mHandler.sendMessage(msg);
         	     DEBUG("Send error successly ");
             }    	           
         } finally {
             // Closes the connection this request's client holds.
             mHttpClient.getConnectionManager().shutdown();
         }
    }

    @Override
    protected Void doInBackground(String... params) {
        cmdStr = params[0];
        DEBUG("CMD : "+ cmdStr);
        SendReqCMD();
    	return null;
    }

    @Override
    protected void onCancelled() {
	    DEBUG("onCanceld");
	    super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
	    DEBUG("onPostExecute");
	    super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
	    DEBUG("onPreExecute");
	    super.onPreExecute();
    }


    private void DEBUG(String log) {
	    Log.d("TCPClient", log);
    }

    private void saveLogFile(String logText) {
	    LogFile.WriteLog(logText);
    }
}
