/*
 * Base screen that loads a page into a WebView, with subclasses supplying the URL and whether
 * JavaScript runs. The page loads only when a network is available; otherwise a retry/cancel
 * dialog appears, where retry checks again and loads, and cancel finishes the host activity. Every
 * WebViewClient callback passes through one internal client, which hides the progress indicator
 * when a page finishes and forwards to a subclass-provided client if one is set, or to the default
 * behavior otherwise. The WebView is paused and resumed along with the fragment.
 */
package com.renlerex.ditto.ui.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlerex.ditto.R;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.Utils;
import com.renlerex.ditto.utils.NetworkUtils;

public abstract class WebViewFragment extends BaseFragment {
	private View mProgress;
	private WebView mWebView;
	private Dialog mNoNetworkDialog;
	/**
	 * Read on every callback, so setting it after the first load still affects later callbacks.
	 */
	private WebViewClient mChildWebViewClient;

	private final AlertUtils.AlertDialogClickListener mPositiveListener = new AlertUtils.AlertDialogClickListener() {
		@Override
		public void onClick() {
			// Clearing the field lets showNoConnectivity create a fresh dialog if the network is
			// still down.
			mNoNetworkDialog.dismiss();
			mNoNetworkDialog = null;

			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				// make the progress show again
				mProgress.setVisibility(View.VISIBLE);
				// make the WebView visible again
				mWebView.setVisibility(View.VISIBLE);
				mWebView.loadUrl(getUrl());
			} else {
				showNoConnectivity();
			}
		}
	};

	private final AlertUtils.AlertDialogClickListener mNegativeListener = new AlertUtils.AlertDialogClickListener() {
		@Override
		public void onClick() {
			mNoNetworkDialog.dismiss();
			mNoNetworkDialog = null;

			// Cancel ends the whole host activity, not just this fragment.
			getActivity().finish();
		}
	};

	/**
	 * Each override hands the call to mChildWebViewClient when one is set and to the WebViewClient
	 * default otherwise, so subclasses implement only the callbacks they need.
	 */
	private final WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress view is hidden before forwarding, so a subclass client cannot keep it
			// showing.
			mProgress.setVisibility(View.GONE);

			if (mChildWebViewClient != null) {
				mChildWebViewClient.onPageFinished(view, url);
			} else {
				super.onPageFinished(view, url);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return mChildWebViewClient != null ? mChildWebViewClient
					.shouldOverrideUrlLoading(view, url) : super
					.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mChildWebViewClient != null) {
				mChildWebViewClient.onPageStarted(view, url, favicon);
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (mChildWebViewClient != null) {
				mChildWebViewClient.onLoadResource(view, url);
			} else {
				super.onLoadResource(view, url);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return mChildWebViewClient == null ? super
					.shouldInterceptRequest(view, url)
					: mChildWebViewClient.shouldInterceptRequest(view, url);
		}

		// webview client api >= 21
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			return mChildWebViewClient == null ? super
					.shouldInterceptRequest(view, request)
					: mChildWebViewClient.shouldInterceptRequest(view, request);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			if (mChildWebViewClient != null) {
				mChildWebViewClient.onTooManyRedirects(view, cancelMsg,
						continueMsg);
			} else {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}
		}

	};

	protected abstract String getUrl();

	protected abstract boolean enableJavascript();

	@NonNull
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view,
			@Nullable Bundle savedInstanceState) {
		mProgress = view.findViewById(R.id.progress);
		mWebView = view.findViewById(R.id.webview);
		mWebView.setWebViewClient(mWebViewClient);
		// JavaScript is configured before loadUrl, so even the first page runs with the subclass's
		// setting.
		mWebView.getSettings().setJavaScriptEnabled(enableJavascript());

		// With no network nothing loads here, and the dialog's retry listener performs the first
		// load later.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			mWebView.loadUrl(getUrl());
		} else {
			showNoConnectivity();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			// pauseTimers and resumeTimers act on timers for all WebViews in the process, not only
			// this one.
			mWebView.onResume();
			mWebView.resumeTimers();
		}
	}

	@Override
	public void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
			mWebView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The dialog belongs to this view's activity; a recreated view shows a new one if needed.
		if (mNoNetworkDialog != null) {
			mNoNetworkDialog.dismiss();
			mNoNetworkDialog = null;
		}
		super.onDestroyView();
	}

	/**
	 * Null-safe, so it returns false before onViewCreated has run.
	 */
	public boolean canGoBack() {
		return mWebView != null && mWebView.canGoBack();
	}

	public void goBack() {
		// mWebView is used without a null check, so this needs onViewCreated to have run; callers
		// check canGoBack first.
		mWebView.goBack();
	}

	protected void setWebViewClient(@NonNull WebViewClient webViewClient) {
		mChildWebViewClient = webViewClient;
	}

	protected void clearCacheAndCookies() {
		if (mWebView != null) {
			// Passing true also removes disk-cached files; cookies are cleared through the
			// application context even when no WebView exists yet.
			mWebView.clearCache(true);
		}
		Utils.clearCookies(DittoApplication.getAppContext());
	}

	private void showNoConnectivity() {
		// The null check keeps repeated calls from stacking dialogs; the field is reset when
		// either button is pressed or when the view is destroyed.
		if (mNoNetworkDialog == null) {
			mNoNetworkDialog = AlertUtils.getAlertDialog(getActivity(),
					mPositiveListener, mNegativeListener,
					R.string.retry_string, R.string.cancel_string,
					R.string.no_connection_body, R.string.no_connection_title);
			mNoNetworkDialog.show();
		}
	}
}
