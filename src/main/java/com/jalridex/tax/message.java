/*
 * Shows a page in a WebView whose address is fetched from the server, or a notice when offline.
 * onCreate checks connectivity; when connected it hides the mail button and runs an AsyncTask. Its
 * doInBackground requests config.mailURL and reads the url field, and its onPostExecute turns on
 * zoom and JavaScript in the WebView and loads that address. When offline the WebView is hidden,
 * the mail button stays visible, and a toast is shown.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.jalridex.component.JSONParser;
import com.jalridex.component.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class message extends Activity {

    private WebView myBrowser;
    private Button mail_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        
        myBrowser = (WebView) findViewById(R.id.mybrowser);
        mail_btn = (Button) findViewById(R.id.btn_mail);
        
        if(checkInternetConnection()){
            // The mail button is hidden only on the connected path.
            mail_btn.setVisibility(View.GONE);
        
            new AsyncTask<Void, Void, String>(){

                @Override
                protected String doInBackground(Void... params) {
                    
                    String url = config.mailURL;
                    List<NameValuePair> p = new ArrayList<NameValuePair>();
                    p.add(new BasicNameValuePair("eTaichungTax", "1"));
                    JSONParser jParser = new JSONParser();
                    // Runs in doInBackground because it performs network I/O.
                    JSONObject json = jParser.makeHttpRequest(url, "GET", p);

                    // If the response has no url field, getString throws, the error is logged, and
                    // this initial value is what gets returned and loaded.
                    String myURL="";
                    try {
                        myURL = json.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("myURL", myURL);
                    return myURL;
                }
                
                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    
                    if (myBrowser != null) {
                        WebSettings websettings = myBrowser.getSettings();
                        websettings.setSupportZoom(true);
                        websettings.setBuiltInZoomControls(true);
                        websettings.setJavaScriptEnabled(true);
                        // A plain WebViewClient makes links open inside this WebView instead of
                        // being handed to another app.
                        myBrowser.setWebViewClient(new WebViewClient());
                        myBrowser.loadUrl(url);

                    }
                }
            }.execute();
        }
        else{
            // 若無連線則顯示此提示
            myBrowser.setVisibility(View.GONE);
            Toast.makeText(message.this, "無法連線，請檢查網路後再試一次", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same test as in the loading screen: no active network, or one that is not connected, is
     * treated as offline.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        } else {
            return ni.isConnected();
        }
    }
}
