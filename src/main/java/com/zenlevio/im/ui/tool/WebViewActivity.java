package com.zenlevio.im.ui.tool;

/**
 * The same page viewer as WebActivity (extras "url" and "title"), under the name the login
 * protocol link and the news and activity tiles start.
 */
public class WebViewActivity extends WebActivity {
}
