/*
 * Sends one HTTP request in the background and reports the outcome to optional callbacks. Callers
 * set up a Post through chained setters for the URL, the name/value parameters, the loading and
 * error dialogs and the listeners, then call send, which starts a DownloadTask. The task shows the
 * loading dialog and fetches mUrl followed by mParams on a worker thread. Back on the UI thread it
 * passes the text to OnSuccess, or on a null result shows the retry dialog and calls OnError.
 */
package pe.obreria.ramcleaner.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Post {

	private static final String TAG = "sofdwnPost";
	private OnStart mOnStart;
	private OnSuccess mOnSuccess;
	private OnError mOnError;
	private String mUrl;
	private boolean mLoadingShow = false;
	private String mLoadingText = "Cargando...";
	private boolean mErrorShow = false;
	private String mErrorText = "No se ha podido procesar la solicitud";
    private Context ctx;
	/**
	 * Encoded pairs, each starting with '&', appended straight after mUrl; nothing clears it, so
	 * repeated addParam or send calls keep adding pairs.
	 */
	private String mParams = "";
	public Post(Context ctx) {
		this.ctx = ctx;
	}

	public Post setUrl(String url) {
		this.mUrl = url;
		return this;
	}

	/**
	 * Reads params as alternating name and value, so the count must be even: ("id", 5, "q", "a b")
	 * adds &id=5&q=a+b, while an odd count makes params[i+1] fall outside the array.
	 */
	public Post setParams(Object... params) {
		for (int i = 0; i < params.length; i+=2) {
			addParam(params[i].toString(), params[i+1]);
		}
		return this;
	}

	public Post addParam(String name, Object value) {
		mParams += "&";
		mParams += name;
		mParams += "=";
		// Only the value is URL-encoded; the name is appended as given.
		mParams += paramEncode(value.toString());
		return this;
	}

	public Post setLoading() {
		mLoadingShow = true;
		return this;
	}
	public Post setLoading(String loadingText) {
		mLoadingShow = true;
		mLoadingText = loadingText;
		return this;
	}
	public Post setError() {
		this.mErrorShow = true;
		return this;
	}
	public Post setError(String errorText) {
		this.mErrorShow = true;
		this.mErrorText = errorText;
		return this;
	}

	public Post onStart(OnStart listener) {
		this.mOnStart = listener;
		return this;
	}
	public Post onSuccess(OnSuccess listener) {
		this.mOnSuccess = listener;
		return this;
	}
	public Post onError(OnError listener) {
		this.mOnError = listener;
		return this;
	}
	//Ejecucion
	public void send(String url, Object... params) {
		setUrl(url);
		setParams(params);
		_execute();
	}
	public void send() {
		_execute();
	}
	/**
	 * A new task is built on each call because an AsyncTask instance can run only once, and the
	 * retry button depends on this.
	 */
	private void _execute() {
		new DownloadTask().execute();
	}

	//Funciones Utils
    public static String getUrlContent(String urlWeb){
        String result = new String();

        try {
            URL url = new URL(urlWeb);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // With doOutput set, HttpURLConnection sends a POST, and closing the stream at once
            // leaves the body empty, so all data travels in the URL.
            PrintWriter out = new PrintWriter( conn.getOutputStream() );
            out.close();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators, so the response's line breaks are lost.
                    result += inputLine;
                }
            }

        } catch ( IOException e ) {
            Log.e(TAG, "Error Post: " + e.getMessage());
            e.printStackTrace();
        }
		// Both an IOException and an empty body become null, which onPostExecute treats as
		// failure.
		if (result.length() == 0) result = null;
        return result;
    }

	/**
	 * Returns an empty string if encoding throws, so the pair is still added with an empty value.
	 */
	public static String paramEncode(String text) {
		String enc = "";
		try {
			enc = URLEncoder.encode(text, "utf8");
		} catch (Exception e) {}
		return enc;
	}

	//Clases Internas
	private class DownloadTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;
		DownloadTask() {
			// The dialog is created and shown on the thread that constructs the task, before
			// execute runs; onPreExecute shows it again.
			if (mLoadingShow)
				dialog = ProgressDialog.show(ctx, "", mLoadingText, true);
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "Post => mUrl: " +mUrl+mParams);
			if (mLoadingShow) {
				dialog.show();
			}
			if (mOnStart != null)
				mOnStart.start();
		}

		@Override
		protected String doInBackground(Void... unused) {
            return Post.getUrlContent(mUrl+mParams);
		}
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "Post Result: " + result);
			if (mLoadingShow) {
				dialog.dismiss();
			}
			if (result == null) {
				if (mErrorShow) {
					new AlertDialog.Builder(ctx)
					.setTitle("Error al procesar")
					.setMessage(mErrorText)
					.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry starts a new task with the same URL, parameters and listeners.
							_execute();
						}
					})
					.setNegativeButton("Cancelar", null)
					.show();
				}
				// Runs right after the retry dialog appears, without waiting for the user's
				// choice.
				if (mOnError != null)
					mOnError.error("Retorno error, resultado: " + result);
			} else {
				if (mOnSuccess != null)
					mOnSuccess.success(result);
			}
		}
	}

	public interface OnStart {
		public void start();
	}
	public interface OnSuccess {
		public void success(String result);
	}
	public interface OnError {
		public void error(String errorText);
	}
}
