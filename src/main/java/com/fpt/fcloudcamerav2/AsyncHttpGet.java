/*
 * Runs one or two HTTP GET requests off the main thread and hands the last response body, as a
 * string, to a callback found by reflection. A caller creates the task and calls setPostExecute
 * before execute, so the callback exists when onPostExecute runs. It may attach extra parameters,
 * then executes the task with one or two URLs.
 */
package com.fpt.fcloudcamerav2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpGet extends AsyncTask<String, String, String> {
    /**
     * Object the callback is invoked on, and the callback itself; setPostExecute sets both
     * together.
     */
    private Object MethodContainer;
    private Method DO_POST_EXECUTE;
    private Object[] AdditionalParams;
    static InputStream is = null;

    //Call right after instantiate
    public void setPostExecute(Object methodContainer, String methodName) throws NoSuchMethodException {
        // The method looked up is getJSONObjectFromString(String, Object) declared on the
        // container's own class. getDeclaredMethod does not search superclasses and throws
        // NoSuchMethodException when the method is absent.
        this.DO_POST_EXECUTE = methodContainer.getClass().getDeclaredMethod("getJSONObjectFromString", String.class, Object.class);
        this.MethodContainer = methodContainer;
    }

    public void setAdditionalParams(Object ... Params){
        this.AdditionalParams = Params;
    }

    public Object[] getAdditionalParams(){
        return this.AdditionalParams;
    }

    @Override
    protected String doInBackground(String... InputURL) {
        String result = "";
        // InputURL[0] is always fetched; a non-empty InputURL[1] is fetched afterwards and its
        // response replaces the first.
        String url = InputURL[0];

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();

            // optional second request, sent one second after the first
            if (InputURL.length > 1 && !InputURL[1].isEmpty()){
                Thread.sleep(1000);
                url = InputURL[1];
                // The first response must be read to its end before the client sends again
                httpEntity.consumeContent();
                HttpGet httpGet2 = new HttpGet(url);
                HttpResponse httpResponse2 = httpClient.execute(httpGet2);
                httpEntity = httpResponse2.getEntity();
            }

            is = httpEntity.getContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // The body is decoded as UTF-8 and rejoined with '\n', so every line, including the
            // last, ends in a newline. Any read error is logged and the result stays empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
            return result;
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // invoke takes varargs, so the call passes two arguments: the body string, then the
            // whole AdditionalParams array as the single Object parameter, or null if
            // setAdditionalParams was never called. Any reflection or callback failure is only
            // printed.
            DO_POST_EXECUTE.invoke(this.MethodContainer, result, this.AdditionalParams);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
