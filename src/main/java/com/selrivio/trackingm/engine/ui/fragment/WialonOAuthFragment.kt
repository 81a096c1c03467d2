/*
 * Shows a WebView login page on the host in MainPrefs.serverDns and checks every navigation for a
 * redirect that carries an access token. The hosting context must implement OnLoginListener:
 * onAttach enforces this and onDetach clears the reference, so a token is only delivered while the
 * fragment is attached.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import java.util.regex.Pattern

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(WialonOAuthFragment::class.java)


class WialonOAuthFragment : Fragment() {

	var mListener: OnLoginListener? = null
	// Matches a whole URL that holds a 72-hex-digit access_token, then user_name, then a one-digit
	// svc_error, in that order; group 1 is the token.
	private val pattern: Pattern = Pattern.compile(".*access_token=([0-9a-fA-F]{72})&user_name=(.*)&svc_error=(\\d).*")

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_wialon_oauth, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// JavaScript is enabled for the login page, and the custom client sends every navigation
		// through the token check.
		requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
		requireView().findViewById<WebView>(R.id.webview).webViewClient = RedirectWebViewClient()
		logger.debug("https://{dns}/login_simple.html?access_type=-1&css_url=https://css.example:81/theme/main.css".replace("{dns}", MainPrefs.serverDns))
		requireView().findViewById<WebView>(R.id.webview).loadUrl("https://{dns}/login_simple.html?access_type=-1&css_url=https://css.example:81/theme/main.css".replace("{dns}", MainPrefs.serverDns))
	}

	interface OnLoginListener {

		fun submitLogin(userName: String, password: String)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (context is OnLoginListener) {
			mListener = context
		} else {
			throw RuntimeException("$context must implement WialonOAuthFragment.OnLoginListener")
		}
	}


	override fun onDetach() {
		super.onDetach()
		mListener = null
	}

	private inner class RedirectWebViewClient : WebViewClient() {
		/**
		 * Always returns true, so the WebView never navigates on its own. Any other URL is
		 * reloaded in the same view, which keeps the flow inside the fragment.
		 */
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			val matcher = pattern.matcher(url)
			if (matcher.matches()) {
				// The redirect URL carries the access token, so neither is logged
				logger.debug("TOKEN received")
				// The token goes in the password slot, with the literal user name token.
				mListener?.submitLogin("token", matcher.group(1)!!)
				return true
			}
			logger.debug("URL: $url")
			view.loadUrl(url)
			return true
		}
	}

	companion object {
		fun newInstance(): WialonOAuthFragment {
			val fragment = WialonOAuthFragment()
			val args = Bundle()
			fragment.arguments = args
			return fragment
		}
	}
}
