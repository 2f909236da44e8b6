/*
 * Shows one or more articles inside a single WebView document: it downloads article JSON with
 * Volley, turns it into an Article through CarbonHelper, and builds HTML from the article's "pod
 * content" blocks. The first article is loaded as a full document by loadBaseHTML. Later articles
 * are fetched one ahead and appended by script injection as the reader scrolls near the bottom. A
 * list of scroll offsets, one per rendered article, tells the scroll listener which article and
 * which screen-sized page is in view; that choice drives analytics events, the save button and ad
 * refreshes. Links tapped in the page never navigate the WebView; they are routed to custom
 * gallery, poll and panorama handlers, to system intents or to the app's deep-link router. The
 * fragment also answers file-chooser and fullscreen-video requests from the page, exposes an
 * "Android" JavaScript bridge, and saves or removes articles for the Parse user, mirrored locally
 * in Realm.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PanoActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.GalleryPhoto;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.ObservableWebView;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment also uses listenLiveView, onAirInfo, streamingApp, onAir and setupListenLive, which
 * come from its BrandedMobileAdFragment superclass. All of the HTML built here is plain string
 * concatenation, so the ids and JavaScript names that one method emits must match what another
 * method expects, character for character.
 */
public class ArticleFragment extends BrandedMobileAdFragment
{

    /**
     * Screen name passed to every Analytics call made here, both for scroll-driven article changes
     * and page changes and for the first full load.
     */
    private static final String analyticsScreenClass = "Article Screen";
    /**
     * Second 'pos' targeting value for the in-article ("mid") banner slot built by
     * generateHTMLForDFPAd.
     */
    private static final String additionalDFPTargetingFirst = "inarticleapp320";
    /**
     * Second 'pos' targeting value for every generateHTMLForDFPAd type other than "mid", which in
     * practice means the "bottom" slot.
     */
    private static final String additionalDFPTargetingSecond = "midapp320";
    private static final String additionalDFPTargetingBottom = "'articleapp320'";
    /**
     * Placeholder image put in each lazy image's src attribute. The real URL sits in data-src, and
     * the page's init() function copies it into src after load or after each injection.
     */
    private static final String loadingImageURL = "https://static-assets.example/global/icons/loading@3x.png";
    private static final String slideshowIconURL = "https://static-assets.example/global/icons/slideshowIcon@3x.png";
    private static final String slideshowImageURL = "https://static-assets.example/global/icons/slideshow@3x.png";
    private static final String panoIconURL = "https://static-assets.example/global/icons/panoIcon@3x.png";
    /**
     * Distance from the end of the content, in CSS pixels, at which the next article is appended.
     * loadMoreArticles multiplies it by the WebView scale; at a scale of 2.0 the trigger point is
     * 800 device pixels before the bottom.
     */
    private static final int loadNextArticleHeightTrigger = 400;
    /**
     * Request code for the older openFileChooser path. onActivityResult only checks it below
     * Lollipop.
     */
    private static final int FILECHOOSER_RESULTCODE   = 1;
    /**
     * Request code for onShowFileChooser. onActivityResult only checks it on Lollipop and above,
     * where it answers uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    private static final String prodBundleID = "com.quarotor.branded";
    private static final String releaseBundleID = "com.quarotor.branded.release";
    private static final String theBeetBundleID = "com.thebeet";

    /**
     * The URL most recently passed to downloadArticle. Before that it holds the "requestURLString"
     * argument, which loadSavedArticle uses as its lookup key during onCreateView.
     */
    private String requestURLString = "";
    private String loadingHTML = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0' /></head><body><p style='text-align: center;'><img style='width: 100%;' src='loading.gif' /></p></body></html>";
    private static final String cssURL = "https://static-assets.example/global/css/style.css";
    /**
     * Relative stylesheet paths like this one are prefixed with the carbon_url_prefix string and
     * the article's domain in loadBaseHTML. The "//" script URLs further down are
     * protocol-relative, so they take the scheme of that same base URL.
     */
    private static final String customCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/customcss/base&useCustomCss=yes";
    private static final String externalParam = "?external=yes";
    private static final String gravityFormCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostgravityform/base";
    private static final String gravityFormJSURL = "//web-assets.example/public/dist/gravity/prod.bundle.js";
    private static final String formFadeCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/fade/base";
    private static final String easyEntryCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singleposteasyentry/base";
    private static final String easyEntryJSURL = "//web-assets.example/public/dist/easyentry/prod.bundle.js";
    private static final String theBeetReviewCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostthebeetreview/base";
    private static final String theBeetReviewJSURL = "//web-assets.example/public/dist/thebeetreview/prod.bundle.js";
    private static final String podcastPlayerCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/podcastplayer/base";
    private static final String sweepsCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostsocialsweeps/base";
    private static final String sweepsJSURL = "//web-assets.example/public/dist/sweeps/prod.bundle.js";
    private static final String newsletterCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/newsletter/base";
    private static final String newsletterJSURL = "//web-assets.example/public/dist/newsletter/prod.bundle.js";
    private static final String podcastPlayerJSURL = "//web-assets.example/public/dist/podcastplayer/prod.bundle.js";
    private static final String reactJSURL = "//web-assets.example/public/dist/external/ReactProd.dll.js";
    /**
     * Poll vote endpoint path. voteMediaPoll prefixes it with carbon_url_prefix and the host of
     * the article that holds the poll.
     */
    private static final String mediaPollURL = "/rest/carbon/api/poll/votenow";
    /**
     * Shared step of 3. In a list gallery an ad follows every third photo, and the anchored ad is
     * considered for refresh on every third page of an article.
     */
    private static final int galleryAdFrequency = 3;

    /**
     * Reveal ad sizes: 320x480 for tall views and 300x250 for short ones. loadBaseHTML compares
     * the first height, scaled, against the space left in the WebView.
     */
    private static final AdSize normalRevealAdSize = new AdSize(320, 480);
    private static final AdSize smallRevealAdSize = new AdSize(300, 250);

    /**
     * Opened in onAttach and closed in onDestroy. It is read and written for the Article,
     * SavedArticle and OnAir tables while the fragment is alive.
     */
    private Realm realm;

    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    /**
     * The fullscreen view the page asked to show, usually HTML5 video. It is non-null only between
     * onShowCustomView and onHideCustomView, and that is what stops a second one from being shown.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient = null;
    /**
     * Single-Uri callback from the older chooser path. It is answered once in onActivityResult and
     * then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser. At most one is pending: a newer request cancels
     * an older one with null before replacing it.
     */
    public ValueCallback<Uri[]> uploadMessage;

    private SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Link color resource with its "#ff" alpha prefix removed for CSS, so "#ff1a73e8" becomes
     * "#1a73e8". A color whose alpha is not ff is left unchanged.
     */
    private String linkColor = "";
    /**
     * Today's date as yyyy-MM-dd. It is appended to the main stylesheet URL so the cached copy is
     * replaced at most once a day.
     */
    private String cssCacheBusting = "";
    /**
     * Host of initialArticleURL. It forms the base URL of every loaded document and the host part
     * of the site stylesheets.
     */
    private String domain = "";

    private Article currentArticle;

    /**
     * Every article parsed so far, in response order. Index 0 is the first article and index k is
     * the one fetched from nextUrls[k - 1], because next articles are requested one at a time
     * behind the downloading flag.
     */
    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Links to following articles, filled by CarbonHelper.parseArticle from the first article's
     * response.
     */
    private ArrayList<NextArticle> nextUrls = new ArrayList<>();
    /**
     * Scroll Y at which each rendered article starts, indexed like articles. It is seeded with 0
     * for the first article, and saveArticleOffset adds one entry per appended article.
     */
    private ArrayList<Integer> articleContentOffsets = new ArrayList<>();
    /**
     * Index of the article most recently rendered into the page. It is also baked into element ids
     * and JavaScript globals (TSMAdSettingsN, kwsN, div-dfp-bannerAd-mid-N), so each article's ad
     * scripts find their own settings.
     */
    private int articleIndex = 0;
    /**
     * Index of the article currently in view, or -1 before the first scroll past offset 0. share,
     * saveArticle and the browser button treat -1 as 0.
     */
    private int currentArticleIndex = -1;
    /**
     * One-based screen-sized page of the article in view. articleChanged resets it to -1 so the
     * next scroll always reports a page for the new article.
     */
    private int currentArticlePage = -1;

    /**
     * Position in nextUrls of the article being prefetched. It starts at 0 because the first
     * response fetches nextUrls[0] at once.
     */
    private int nextUrlIndex = 0;
    /**
     * Running count of embedded widgets. It keeps each widget's container id unique, such as
     * gravity-1 and sweeps-2, across every article in the document.
     */
    private int formIndex = 0;
    /**
     * Starts true, so scrolling cannot append anything before the first response. It is set again
     * while a next article is pending, and every response or error clears it.
     */
    private boolean downloading = true;
    /**
     * Blocks appending while a page load or an injection is settling. It is cleared by
     * onPageFinished or by a one-second delayed task.
     */
    private boolean webViewLoading = true;
    /**
     * Set once the "Next Article" teaser has been appended. From then on addArticleHTML records no
     * more offsets.
     */
    private boolean nextArticleLinkAdded = false;
    /**
     * Taken from the most recently appended article. Once true, loadMoreArticles does nothing more
     * and the footer leaves out the divider and the reveal ad.
     */
    private boolean disableInfiniteScroll = false;
    private boolean loadingSavedArticle = false;

    /**
     * These once-per-document flags make sure each widget script or SDK loader is written only
     * once. Pull-to-refresh clears them because the reload builds a fresh document without the
     * earlier script tags.
     */
    private boolean loadedGravityForm = false;
    private boolean loadedEasyEntry = false;
    private boolean loadedFacebook = false;
    private boolean loadedTheBeetReview = false;
    private boolean loadedPodcastPlayer = false;
    private boolean loadedSweeps = false;
    private boolean loadedYouTube = false;

    /**
     * The reveal ad follows articles whose index is a multiple of this value (0, 2, 4, and so on),
     * as long as more articles can follow.
     */
    private int revealAdRefresh = 2;
    /**
     * Starting height for the reveal ad's empty div. loadBaseHTML subtracts twice the header plus
     * the footer; on a phone without the streaming bar that is 640 - (2 * 15 + 60) = 550.
     */
    private int revealAdEmptyDivHeight = 640;

    /**
     * Fixed on the first onCreateView. A response whose URL equals it is treated as the first
     * article, and its host is reused to build every next-article, gallery and teaser URL.
     */
    private String initialArticleURL = "";
    /**
     * Set when an error response has already handed the URL to the web screen, so a second error
     * cannot do it again.
     */
    private boolean closing = false;

    private ImageButton shareButton;
    private ImageButton saveArticleButton;
    private ImageButton openInBrowserButton;
    private ObservableWebView webView;

    private boolean uppercaseFonts = false;
    private LayoutInflater inflater;

    /**
     * Set by downloadArticle from Utility.isOnline. generateHTMLForArticle only shows the "No
     * Internet Connection" heading when it is false.
     */
    private boolean hasInternet = true;
    /**
     * Value of options.gitHash from the first article's response. It is added as v= to widget
     * script and style URLs, and stays empty until that response arrives.
     */
    private String gitHash = "";

    /**
     * Header image height in dp and screen width in pixels, both set by loadBaseHTML. They size
     * images, galleries and panorama buttons in every later article.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;

    /**
     * The inflated layout, kept across view recreation. onCreateView returns it as it is, so the
     * WebView and its scrolled content survive when the user comes back, for example from a
     * gallery.
     */
    private View parentView;

    /**
     * Serves the page's requests for native UI: file pickers for file inputs, and fullscreen
     * custom views such as HTML5 video.
     */
    private class MyWebChromeClient extends WebChromeClient
    {
        /**
         * One MATCH_PARENT parameter object shared by the black container and by the view placed
         * inside it.
         */
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        protected void openFileChooser( ValueCallback uploadMsg, String acceptType )
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent( Intent.ACTION_GET_CONTENT );
            i.addCategory( Intent.CATEGORY_OPENABLE );
            i.setType( "image/*" );
            startActivityForResult( Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE );
        }

        @Override
        public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams )
        {
            // The WebView expects every chooser callback to be answered. A request still pending
            // is cancelled with null before the new one takes its place, otherwise that file input
            // would stay stuck.
            if( uploadMessage != null )
            {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            // Builds the picker intent from the input element's accept types and capture settings.
            Intent intent = fileChooserParams.createIntent();

            try
            {
                startActivityForResult( intent, REQUEST_SELECT_FILE );
            }
            catch (ActivityNotFoundException e)
            {
                // With no picker app available, the callback is dropped and false is returned,
                // which tells the WebView the chooser was not shown so it does not wait for a
                // result.
                uploadMessage = null;

                Toast.makeText( getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG ).show();

                return false;
            }

            // Returning true means the fragment owns filePathCallback and must answer it in
            // onActivityResult.
            return true;
        }

        /**
         * Three-argument form, which receives the capture hint but ignores it; like the others it
         * always asks for images.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture )
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent( Intent.ACTION_GET_CONTENT );
            i.addCategory( Intent.CATEGORY_OPENABLE );
            i.setType( "image/*" );
            startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE );
        }

        protected void openFileChooser( ValueCallback<Uri> uploadMsg )
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent( Intent.ACTION_GET_CONTENT );
            i.addCategory( Intent.CATEGORY_OPENABLE );
            i.setType( "image/*" );
            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
        }

        @Override
        public void onShowCustomView( View view, WebChromeClient.CustomViewCallback callback )
        {
            // if a view already exists then immediately terminate the new one
            if( mCustomView != null )
            {
                // Telling the WebView the new view was hidden keeps it from believing two
                // fullscreen views are active.
                callback.onCustomViewHidden();
                return;
            }

            // Looked up at show time. onHideCustomView removes the container from this same view.
            mContentView = parentView.findViewById(R.id.contentView);

            // Wrap the custom view in a black full-screen container
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setLayoutParams( layoutParameters );
            mCustomViewContainer.setBackgroundResource( android.R.color.black );
            view.setLayoutParams( layoutParameters );

            // Keep the view and its callback so it can be hidden later
            mCustomViewContainer.addView( view );
            // Storing the view and callback marks fullscreen as active. onHideCustomView and
            // onStop test mCustomView to decide whether anything needs undoing.
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility( View.VISIBLE );

            // Add the container to the view hierarchy
            mContentView.addView( mCustomViewContainer );
        }

        @Override
        public void onHideCustomView()
        {
            // Nothing is shown, so there is nothing to undo; this also makes a second call from
            // onStop harmless.
            if( mCustomView == null )
                return;

            // 1. Remove the custom view
            mCustomView.setVisibility( View.GONE );
            mCustomViewContainer.removeView( mCustomView );
            // Cleared before the callback is invoked, so a repeated hide request returns early at
            // the null check.
            mCustomView = null;
            mCustomViewContainer.setVisibility( View.GONE );
            // Tells the WebView the fullscreen view is gone so the page leaves fullscreen mode.
            mCustomViewCallback.onCustomViewHidden();

            // 2. Remove the custom view container from the view hierarchy
            mContentView.removeView( mCustomViewContainer );
        }
    }

    public class WebAppInterface
    {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void updateUserInfo(String json) {
            System.out.println("ROBIN JSON: " + json);

            try
            {
                JSONObject jsonObject = new JSONObject(json);

                // The bridge calls in on its own thread; the dialog is built on the main one.
                new Handler(Looper.getMainLooper()).post(() -> saveSweepsUserInfo(jsonObject));
            }
            catch (Throwable tx) {
                tx.printStackTrace();
            }
        }

        @JavascriptInterface
        public void launchPodcastPlayer(String json) {
            System.out.println("ROBIN JSON: " + json);

            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has("playlistId") && jsonObject.has("itemId")) {
                    String link = "app://podcasts/?playlistId=" + Uri.encode(jsonObject.getString("playlistId")) + "&itemId=" + Uri.encode(jsonObject.getString("itemId"));

                    // Deep links change screens, so the call is posted to the main looper instead
                    // of running on the bridge thread.
                    new Handler(Looper.getMainLooper()).post(() -> Utility.deepLink(link, "", (MainActivity) getActivity(), realm));
                }
            }
            catch (Throwable tx) {
                tx.printStackTrace();
            }
        }
    }

    /**
     * Realm instance opened here and closed in onDestroy. It must exist before onCreateView, which
     * may read saved articles and clears the Article table.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();
    }

    /**
     * All setup runs only the first time, while parentView is null. After that the cached layout
     * is returned so the loaded page is not rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        if (parentView == null)
        {
            this.inflater = inflater;
            parentView = inflater.inflate(R.layout.fragment_article, container, false);

            Bundle arguments = getArguments ();

            if (arguments != null)
            {
                // An argument URL is taken only while nothing is stored yet, so an already-set URL
                // is never replaced.
                if (arguments.containsKey("requestURLString") && requestURLString.isEmpty()) {
                    requestURLString = arguments.getString ("requestURLString", null);
                }

                // Saved-article mode copies the stored article into the Article table. The flag is
                // cleared right away so a later pass cannot copy it again.
                if (arguments.containsKey("loadingSavedArticle")) {
                    if (arguments.getInt ("loadingSavedArticle", 0) == 1) {
                        loadingSavedArticle = true;
                    }

                    if (loadingSavedArticle) {
                        loadSavedArticle ();

                        System.out.println ("*** LOADED SAVED ARTICLE");

                        loadingSavedArticle = false;
                    }
                }
            }

            // Runs only on first creation: it pins the starting URL and deletes every Article row
            // in a single transaction.
            if (initialArticleURL.isEmpty()) {
                initialArticleURL = requestURLString;

                realm.beginTransaction();

                realm.where(Article.class).findAll().deleteAllFromRealm();

                realm.commitTransaction();
            }

            // The listen-live bar is wired before the WebView; loadBaseHTML later subtracts its
            // height from the WebView's height.
            listenLiveView = parentView.findViewById(R.id.listenLiveView);

            setupListenLive();

            webView = parentView.findViewById(R.id.webView);

            shareButton = parentView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    share();
                }
            });

            saveArticleButton = parentView.findViewById(R.id.saveArticleButton);
            saveArticleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveArticle();
                }
            });

            openInBrowserButton = parentView.findViewById(R.id.openInBrowserButton);
            openInBrowserButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // The click may arrive after the fragment has left its activity, and
                    // startActivity needs it attached.
                    if (isAdded()) {
                        // A -1 index (no scroll yet) falls back to the first article. If no
                        // article exists, get(0) throws and the exception is caught and logged.
                        if (currentArticleIndex < articles.size()) {
                            if (currentArticleIndex == -1) {
                                currentArticleIndex = 0;
                            }

                            try {
                                Article article = articles.get (currentArticleIndex);

                                // Opens the article's URL with externalParam appended, in whatever
                                // activity handles ACTION_VIEW.
                                Intent openInBrowserIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (article.getUrl () + externalParam));

                                startActivity (openInBrowserIntent);
                            } catch (Exception ex) {
                                ex.printStackTrace ();
                            }
                        }
                    }
                }
            });

            cssCacheBusting = new SimpleDateFormat ("yyyy-MM-dd").format (new Date());

            linkColor = getResources().getString (R.color.article_link_color);

            linkColor = linkColor.replace ("#ff", "#");

            Uri uri = Uri.parse (initialArticleURL);

            if (uri.getHost() != null) {
                domain = uri.getHost();
            }

            // The WebView must be configured first, because loadContent's offline path writes
            // straight into it and the placeholder has to appear before any response.
            setupWebView ();

            loadContent ();

            uppercaseFonts = getResources().getBoolean (R.bool.uppercase_fonts);

            // Adds offset 0 for the first article once. The guard prevents a duplicate entry.
            if (articleContentOffsets.size () == 0) {
                articleContentOffsets.add (0);
            }

            mySwipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh_layout);
            // Pull-to-refresh reloads the starting URL into a new document, so the
            // once-per-document script flags go back to false. The spinner is hidden at once even
            // though the download is still running.
            mySwipeRefreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh ()
                    {
                        loadedGravityForm = false;
                        loadedEasyEntry = false;
                        loadedFacebook = false;
                        loadedTheBeetReview = false;
                        loadedPodcastPlayer = false;
                        loadedSweeps = false;
                        loadedYouTube = false;

                        loadContent ();

                        mySwipeRefreshLayout.setRefreshing (false);
                    }
                }
            );
        }

        return parentView;
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle (null);

        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause () {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Configures the single WebView once per fragment. The view clients, settings and the
     * JavaScript bridge must all be in place before the placeholder load at the end, because every
     * document here depends on JavaScript and on shouldOverrideUrlLoading.
     */
    private void setupWebView ()
    {
        mWebChromeClient = new MyWebChromeClient();

        webView.setClipToPadding (false);
        webView.setClipChildren (false);
        webView.setWebViewClient (webClient);
        webView.setWebChromeClient (mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled (true);

        webView.getSettings().setSaveFormData (true);

        // Lets an https document load http resources, since article markup may reference either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode (WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Clears form data, history and the HTTP cache, so each new article fragment starts
        // without the previous one's state.
        webView.clearFormData();

        webView.clearHistory ();

        webView.clearCache (true);

        webView.getSettings().setAppCacheEnabled (true);

        webView.getSettings().setDatabaseEnabled (true);

        webView.getSettings().setDomStorageEnabled (true);

        // File-scheme access is off. The placeholder's loading.gif still loads because
        // android_asset URLs are not affected by this setting.
        webView.getSettings().setAllowFileAccess (false);

        webView.getSettings().setAllowContentAccess (true);

        // The bridge must be added before a document loads for window.Android to exist in that
        // document.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        webView.setHorizontalScrollBarEnabled (false);

        // Each scroll converts the content height from CSS pixels to device pixels (5000 * 2.0 =
        // 10000). The article is resolved before the page because articleChanged resets the page
        // number. The load-more check runs last so an append never changes the offsets used in
        // this call.
        webView.setOnScrollChangeListener (new ObservableWebView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange (WebView view, int scrollX, int scrollY, int oldX, int oldY)
            {
                int height = (int) Math.floor (webView.getContentHeight () * webView.getScale ());
                int webViewHeight = webView.getMeasuredHeight ();

                determineArticleInView (scrollY);

                determinePageNumberOfArticleInView (scrollY);

                loadMoreArticles (scrollY, webViewHeight, height);
            }
        });

        // Routes every touch through WebViewTouchListener before the WebView receives it.
        webView.setOnTouchListener (new WebViewTouchListener ());

        // Registers the WebView with the Mobile Ads SDK, so the ad tags inside the page are linked
        // to the app.
        MobileAds.registerWebView (webView);

        // Placeholder loaded with the asset base URL. loadBaseHTML replaces it once the first
        // article is parsed.
        webView.loadDataWithBaseURL ("file:///android_asset/", loadingHTML, "text/html", "utf-8", "");
    }

    /**
     * Holds gestures to the vertical axis. Multi-touch events are consumed here, so pinch zoom
     * never reaches the WebView. On move, up and cancel the X coordinate is reset to the
     * touch-down X: a drag that starts at x=120 and reaches (300, 800) arrives as (120, 800).
     */
    public class WebViewTouchListener implements View.OnTouchListener
    {
        private float downX;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if(event.getPointerCount() > 1) {
                return true;
            }

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    /* no break */
                case MotionEvent.ACTION_UP:
                    /* no break */
                case MotionEvent.ACTION_MOVE:
                    event.setLocation(downX, event.getY());
                    break;
            }

            // return false so it forwards the touch event to web view
            return false;
        }
    }

    /**
     * Routes every link the page tries to open and tracks page-load state.
     * shouldOverrideUrlLoading returns true in every case, so the WebView itself never navigates
     * away from the generated document.
     */
    private WebViewClient webClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            /* Return true indicates the host application should override loading a new URL, otherwise the host should return false.
            Returning true causes the current WebView to abort loading the URL, while returning false causes the WebView to continue loading the URL as usual. */

            System.out.println (url);

            if (url.startsWith ("gallery://"))
            {
                Uri uri = Uri.parse (url);

                if (uri.getQueryParameter ("url") != null && uri.getQueryParameter ("portraitmode") != null && uri.getQueryParameter ("index") != null) {
                    String urlFromParam = uri.getQueryParameter ("url");

                    int portraitMode = Integer.valueOf (uri.getQueryParameter ("portraitmode"));

                    int index = Integer.valueOf (uri.getQueryParameter ("index"));

                    if (uri.getQueryParameter ("galleryindex") != null) {
                        urlFromParam += "&galleryindex=" + uri.getQueryParameter ("galleryindex");
                    }

                    playGallery (urlFromParam, portraitMode, index);
                }
            }
            else if (url.startsWith ("mediapoll://"))
            {
                Uri uri = Uri.parse (url);

                if (uri.getQueryParameter ("answer_id") != null && uri.getQueryParameter ("poll_id") != null && uri.getQueryParameter ("post_id") != null && uri.getQueryParameter ("density") != null && uri.getQueryParameter ("article_url") != null) {
                   String answerID = uri.getQueryParameter ("answer_id");

                   String pollID = uri.getQueryParameter ("poll_id");

                   String postID = uri.getQueryParameter ("post_id");

                   String density = uri.getQueryParameter ("density");

                   String articleURL = uri.getQueryParameter ("article_url");

                   voteMediaPoll (answerID, pollID, postID, density, articleURL);
                }
            }
            else if (url.startsWith ("pano://"))
            {
                Uri uri = Uri.parse (url);

                if (uri.getQueryParameter ("image") != null) {
                    String panoURL = uri.getQueryParameter ("image");

                    openPano (panoURL);
                }
            }
            else if (url.startsWith ("tel:"))
            {
                try {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse (url));

                    startActivity (dialIntent);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
            else if (url.startsWith ("mailto:"))
            {
                try {
                    Intent mailIntent = new Intent (Intent.ACTION_SENDTO, Uri.parse (url));

                    startActivity (mailIntent);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
            else if (url.startsWith ("sms:"))
            {
                try {
                    Intent smsIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));

                    startActivity (smsIntent);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
            else if (url.contains ("doubleclick.net") || url.contains ("googleadservices"))
            {
                try {
                    Intent browserIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));

                    startActivity (browserIntent);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
            else {
                // Any other URL, including ordinary article and author links, goes to
                // Utility.deepLink, which picks the destination screen.
                Utility.deepLink (url, "", (MainActivity) getActivity(), realm);
            }

            return true;
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted (view, url, favicon);

            // Blocks infinite scroll while a full document is loading.
            webViewLoading = true;

            System.out.println("PAGE STARTED");
        }

        @Override
        public void onPageFinished (WebView view, final String url)
        {
            super.onPageFinished (view, url);

            // Only full loads such as loadDataWithBaseURL end here. Injected articles never do, so
            // they rely on their own one-second timer to clear the flag.
            webViewLoading = false;

            System.out.println("PAGE FINISHED");
        }

        @Override
        public void onLoadResource (WebView view, String url)
        {

        }
    };

    /**
     * Scans offsets from last to first and takes the last article whose start is above scrollY.
     * With offsets [0, 4200, 9100] and scrollY 5000 the result is 1. At scrollY 0 nothing matches,
     * because the test is strictly greater, so the index keeps its value. Analytics fire only when
     * the index changes.
     */
    private void determineArticleInView (int scrollY)
    {
        for (int i = articleContentOffsets.size () - 1; i >= 0; i--) {
            int offset = articleContentOffsets.get (i);

            if (scrollY > offset) {
                if (currentArticleIndex != i) {
                    currentArticleIndex = i;

                    System.out.println ("you are on article index " + currentArticleIndex);

                    articleChanged ();
                }

                break;
            }
        }
    }

    /**
     * A page is the larger of 1000 CSS pixels times the scale and the view height. With scale 2.0,
     * view 1800 and scrollY 9000 in an article starting at 4200, the position is 4800 and the page
     * is (int)(4800 / 2000) + 1 = 3.
     */
    private void determinePageNumberOfArticleInView (int scrollY)
    {
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size ()) {
            int cumulativeArticleHeightOffset = articleContentOffsets.get (currentArticleIndex);

            int scrollPosition = scrollY - cumulativeArticleHeightOffset;

            double pageHeight = 1000.0 * webView.getScale ();

            if (webView.getMeasuredHeight () > pageHeight) {
                pageHeight = webView.getMeasuredHeight ();
            }

            int tempPage = (int)(scrollPosition/pageHeight) + 1;

            if (currentArticlePage != tempPage) {
                currentArticlePage = tempPage;

                articlePageChanged ();

                // On every third page the anchored ad is refreshed, but only if at least one more
                // page of content lies below. With content 20000: 20000 - 4200 - 2000 - 3 * 2000 =
                // 7800, which is at least 2000, so the refresh happens.
                if (currentArticlePage % galleryAdFrequency == 0) {
                    int cumulativeArticleHeight = articleContentOffsets.get (currentArticleIndex);

                    double totalArticleHeight = (int) Math.floor (webView.getContentHeight () * webView.getScale ());

                    totalArticleHeight -= cumulativeArticleHeight;

                    totalArticleHeight -= pageHeight;

                    System.out.println ("CURRENT ARTICLE HEIGHT: " + totalArticleHeight);

                    totalArticleHeight -= (currentArticlePage * pageHeight);

                    System.out.println ("CURRENT ARTICLE HEIGHT REMAINING: " + totalArticleHeight);

                    if (totalArticleHeight >= pageHeight) {
                        refreshAnchoredDFPAd ();
                    }
                }
            }
        }
    }

    /**
     * Sends screen-view and scroll analytics for the newly visible article and syncs the save icon
     * with that article. It resets the page so the next page calculation fires, and refreshes the
     * anchored ad.
     */
    private void articleChanged ()
    {
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size ()) {
            Article article = articles.get (currentArticleIndex);

            Analytics.getInstance (getActivity()).trackScreenWithName(analyticsScreenClass, article.getUrl());

            Analytics.getInstance (getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, article.getUrl(), Analytics.ArticleViewType.SCROLL_NEW, article, getActivity());

            updateSaveArticleButton ();

            currentArticlePage = -1;

            refreshAnchoredDFPAd ();
        }
    }

    /**
     * Logs a SCROLL_ARTICLE event for each new page of the article in view. Out-of-range indexes
     * only print.
     */
    private void articlePageChanged ()
    {
        System.out.println ("YOU ARE CURRENTLY ON PAGE " + currentArticlePage + " OF ARTICLE INDEX: " + currentArticleIndex);

        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size ()) {
            Article article = articles.get(currentArticleIndex);

            Analytics.getInstance (getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, article.getUrl(), Analytics.ArticleViewType.SCROLL_ARTICLE, article, getActivity());
        }
    }

    /**
     * Fires when the bottom of the viewport is within trigger * scale pixels of the end: with
     * height 20000 and scale 2.0, once scrollY + viewHeight reaches 19200. Appending needs no
     * download in flight, no page still settling and infinite scroll still enabled.
     */
    private void loadMoreArticles (int scrollY, int webViewHeight, int height)
    {
        int scroll = scrollY + webViewHeight;

        if (scroll >= (height - (webView.getScale() * loadNextArticleHeightTrigger))) {
            System.out.println("DOWNLOADING: " + downloading);
            System.out.println("WEB VIEW LOADING: " + webViewLoading);
            System.out.println("ARTICLE INDEX: " + articleIndex);
            System.out.println("ARTICLES SIZE: " + articles.size());
            System.out.println("NEXT URLS SIZE: " + nextUrls.size());

            if (!downloading && !webViewLoading && !disableInfiniteScroll)
            {
                // Set before any other work, so the stream of scroll events that follows cannot
                // start a second append.
                downloading = true;

                System.out.println("bottom reached");

                articleIndex++;

                // articles[articleIndex] can only be shown once downloaded. When articleIndex
                // equals nextUrls.size(), every linked article has already been rendered and the
                // teaser is shown instead.
                if (articleIndex < articles.size () && articleIndex != nextUrls.size()) {
                    Article article = articles.get (articleIndex);

                    // Keeps the page's global articleIndex in step with the Java counter before
                    // the new article's scripts run.
                    String indexString = "articleIndex = '" + articleIndex + "';";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(indexString, null);

                    } else {
                        webView.loadUrl("javascript:" + indexString);
                    }

                    // Injection fires no onPageFinished, so the flag is cleared by a timer one
                    // second later. That gives the new content time to lay out before the next
                    // bottom check.
                    webViewLoading = true;

                    String html = generateHTMLForArticle (article);

                    addArticleHTML (html);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webViewLoading = false;
                        }
                    }, 1000);

                    // The article just rendered decides whether anything may follow it. If it
                    // disables infinite scroll, no prefetch is made and later triggers stop at the
                    // guard.
                    disableInfiniteScroll = article.isDisableInfiniteScroll();

                    if (!disableInfiniteScroll) {
                        // Rendering one article prefetches the next. Showing articleIndex 1 (from
                        // nextUrls[0]) moves nextUrlIndex to 1 and requests nextUrls[1], which
                        // becomes articles[2]. The full URL is prefix + host of the starting URL +
                        // the relative path.
                        nextUrlIndex++;

                        if (!nextUrls.isEmpty() && nextUrlIndex < nextUrls.size ()) {
                            String nextURL = nextUrls.get (nextUrlIndex).getUrl();

                            Uri uri = Uri.parse (initialArticleURL);

                            if (uri.getHost() != null) {
                                downloadArticle (getResources().getString (R.string.carbon_url_prefix) + uri.getHost() + nextURL);
                            }
                        }
                    }
                } else {
                    if (articleIndex == nextUrls.size ()) {
                        // When the teaser is appended, downloading stays true, so no later scroll
                        // appends anything after it.
                        addNextArticleHTML();
                    }
                }
            }
        }
    }

    /**
     * Called just before new HTML is injected, while the content still ends with the previous
     * article. It stores contentHeight - viewHeight, the scroll at which the new article's top
     * reaches the bottom of the screen: 10000 - 1800 = 8200.
     */
    private void saveArticleOffset()
    {
        int contentHeight = (int) Math.floor (webView.getContentHeight () * webView.getScale ());

        int webViewHeight = webView.getMeasuredHeight ();

        int articleHeight = contentHeight - webViewHeight;

        articleContentOffsets.add (articleHeight);

        System.out.println ("cumulative article content height is: " + articleHeight);
    }

    /**
     * Copies the first SavedArticle whose URL equals requestURLString into a new Article row,
     * field by field, inside one transaction. If there is no match nothing is written.
     */
    private void loadSavedArticle ()
    {
        RealmResults<SavedArticle> savedArticles = realm.where(SavedArticle.class).equalTo("url", requestURLString).findAll ();

        if (savedArticles.size() > 0) {
            System.out.println ("*** COPYING FROM SAVED ARTICLE TO REGULAR ARTICLE TABLE");

            SavedArticle savedArticle = savedArticles.first ();

            realm.beginTransaction();

            Article article = realm.createObject (Article.class);

            article.setTitle (savedArticle.getTitle ());

            article.setDate (savedArticle.getDate ());

            article.setDateGMT (savedArticle.getDateGMT ());

            article.setUrl (savedArticle.getUrl ());

            article.setId (savedArticle.getId ());

            article.setPodContent (savedArticle.getPodContent ());

            article.setPodHeader (savedArticle.getPodHeader ());

            article.setPodHeaderType (savedArticle.getPodHeaderType ());

            article.setThumbnail (savedArticle.getThumbnail ());

            article.setCaption (savedArticle.getCaption ());

            article.setDfpAdSettings (savedArticle.getDfpAdSettings ());

            article.setZergnetId (savedArticle.getZergnetId ());

            article.setCrossPostAttribution (savedArticle.getCrossPostAttribution ());

            article.setSponsors (savedArticle.getSponsors ());

            article.setPodFooter (savedArticle.getPodFooter ());

            article.setFacebookAppId (savedArticle.getFacebookAppId ());

            article.setAuthors (savedArticle.getAuthors ());

            article.setDisableInfiniteScroll (savedArticle.isDisableInfiniteScroll());

            article.setDisableInArticleAdApp (savedArticle.isDisableInArticleAdApp());

            realm.commitTransaction ();
        }
    }

    /**
     * Shared by first load and pull-to-refresh. It reloads OnAir rows, rebuilds the listen-live
     * bar and requests the starting URL again.
     */
    private void loadContent ()
    {
        onAirInfo = realm.where (OnAir.class).findAll ();

        setupListenLive ();

        downloadArticle (initialArticleURL);
    }

    /**
     * Requests one article as JSON. A response for initialArticleURL builds the whole document;
     * any other response is only stored in articles for loadMoreArticles to show later. Offline,
     * the "No Internet Connection" page is loaded straight away.
     */
    private void downloadArticle (final String articleURL)
    {
        requestURLString = articleURL;

        if (Utility.isOnline (getActivity ())) {
            hasInternet = true;

            System.out.println ("downloading " + articleURL);

            BrandedJsonObjectRequest request = new BrandedJsonObjectRequest (getActivity (), Request.Method.GET, articleURL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse (JSONObject response) {
                            // Cleared before the isAdded check, so a response that arrives after
                            // the fragment detaches still releases the flag.
                            downloading = false;

                            if (realm == null || !isAdded ()) {
                                return;
                            }

                            boolean continueProcessing = true;

                            try {
                                boolean isMainArticle = false;

                                if (articleURL.equals (initialArticleURL)) {
                                    isMainArticle = true;

                                    // options.method decides whether the first article is shown
                                    // here. get_single and get_page are; get_external opens the
                                    // web screen with sign-on enabled; get_single_ts_template
                                    // opens a category screen; any other method, or a missing
                                    // method, opens the web screen without it. A response with no
                                    // options at all is shown here.
                                    if (response.has("options")) {
                                        JSONObject options = response.getJSONObject("options");

                                        if (options.has("method")) {
                                            String method = options.getString("method");

                                            if (method.equals ("get_single") || method.equals ("get_page")) {
                                                continueProcessing = true;
                                            } else {
                                                continueProcessing = false;

                                                if (method.equals ("get_external")) {
                                                    boolean ssoEnabled = true;

                                                    Utility.closeScreenAndOpenWebScreen (articleURL, (MainActivity) getActivity (), ssoEnabled);
                                                } else if (method.equals ("get_single_ts_template")) {
                                                    Utility.closeScreenAndOpenCategoryScreen (articleURL, (MainActivity) getActivity ());
                                                } else {
                                                    Utility.closeScreenAndOpenWebScreen (articleURL, (MainActivity) getActivity (), false);
                                                }
                                            }
                                        } else {
                                            continueProcessing = false;

                                            Utility.closeScreenAndOpenWebScreen (articleURL, (MainActivity) getActivity (), false);
                                        }

                                        // Read in the same callback before loadBaseHTML, so the v=
                                        // values in the new document already carry it.
                                        if (options.has("gitHash")) {
                                            gitHash = options.getString("gitHash");
                                        }
                                    }
                                }

                                if (continueProcessing) {
                                    // For the first article, parseArticle also fills nextUrls,
                                    // which is passed in.
                                    Article article = CarbonHelper.parseArticle (response, isMainArticle, nextUrls, getActivity ());

                                    articles.add (article);

                                    if (isMainArticle) {
                                        // On-air data, the listen-live bar and the save icon are
                                        // set before the page is built, because loadBaseHTML reads
                                        // the streaming state for its header sizes.
                                        onAirInfo = CarbonHelper.parseOnAirInfo (response, realm);

                                        currentArticle = article;

                                        setupListenLive ();

                                        updateSaveArticleButton ();

                                        loadBaseHTML (article);

                                        // Clears the loading flag after one second even if
                                        // onPageFinished has not fired yet.
                                        new Handler ().postDelayed (new Runnable ()
                                        {
                                            @Override
                                            public void run ()
                                            {
                                                webViewLoading = false;
                                            }
                                        }, 1000);

                                        // Starts fetching nextUrls[0] at once, with downloading
                                        // set, so the first bottom trigger waits until that
                                        // article is available.
                                        if (!nextUrls.isEmpty ()) {
                                            String url = nextUrls.get (0).getUrl ();

                                            if (url != null) {
                                                Uri uri = Uri.parse (initialArticleURL);

                                                if (uri.getHost () != null) {
                                                    downloading = true;

                                                    downloadArticle (getResources ().getString (R.string.carbon_url_prefix) + uri.getHost () + url);
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace ();

                                System.out.println ("JSON is nil");

                                // Unparseable JSON for the first article falls back to the web
                                // screen. For a next article the failure is only logged and that
                                // article never appears.
                                if (articleURL.equals (initialArticleURL)) {
                                    Utility.closeScreenAndOpenWebScreen (articleURL, (MainActivity) getActivity (), false);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse (VolleyError error) {
                    downloading = false;

                    if (!isAdded ()) {
                        return;
                    }

                    // Stays 0 when the error carries no HTTP response, for example a timeout.
                    int statusCode = 0;

                    if (articleURL.equals (initialArticleURL)) {
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }

                        // For the first article, any status other than 301, 302 or 303 (0
                        // included) sends the URL to the web screen once, guarded by closing. On
                        // redirects the fragment stays as it is.
                        if (HttpURLConnection.HTTP_MOVED_PERM != statusCode && HttpURLConnection.HTTP_MOVED_TEMP != statusCode && HttpURLConnection.HTTP_SEE_OTHER != statusCode) {
                            if (!closing) {
                                closing = true;

                                Utility.closeScreenAndOpenWebScreen (articleURL, (MainActivity) getActivity (), false);
                            }
                        }
                    }

                    VolleyLog.e("Error: ", error.getMessage ());

                    System.out.println (error);
                }
            });

            VolleySingleton.getInstance (getActivity ()).addToRequestQueue (request);
        } else {
            hasInternet = false;

            System.out.println ("no internet");

            String html = generateHTMLForArticle (null);

            // The offline page uses the site base URL like a normal article, so a later refresh
            // replaces it in the same way.
            webView.loadDataWithBaseURL (getString (R.string.carbon_url_prefix) + domain, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Picks the callback by API level, not by which one is set. Lollipop and above answer
     * uploadMessage with parseResult, which gives null on cancel. Older versions answer
     * mUploadMessage with the picked Uri, or null when cancelled. Each callback is cleared after
     * its single answer.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            if( requestCode == REQUEST_SELECT_FILE )
            {
                if( uploadMessage == null )
                    return;

                uploadMessage.onReceiveValue( WebChromeClient.FileChooserParams.parseResult( resultCode, intent) );
                uploadMessage = null;
            }
        }
        else
        {
            if( requestCode == FILECHOOSER_RESULTCODE )
            {
                if( null == mUploadMessage )
                    return;

                Uri result = null;

                if (intent != null && resultCode == Activity.RESULT_OK)
                {
                    result = intent.getData ();
                }

                mUploadMessage.onReceiveValue( result );
                mUploadMessage = null;
            }
            else
            {
                // Below Lollipop, a result for any other request code shows this failure toast,
                // even if that request had nothing to do with uploads.
                Toast.makeText (getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds and loads the complete document for the first article. The head holds stylesheets,
     * generated CSS, ad setup, YouTube globals and reveal-ad logic. The body holds the article,
     * the anchored ad and an init() that copies data-src into src on window load. Returns early if
     * the fragment is detached, because it needs activity resources.
     */
    private void loadBaseHTML(Article article)
    {
        if (!isAdded ()) {
            return;
        }

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        float density = getActivity().getResources().getDisplayMetrics().density;

        // Image height is two thirds of the screen width in dp, then converted to pixels and back.
        // For 1080 px at density 3: 360 dp * 200 / 300 = 240, then 720 px, then 240 again. The
        // result is used as a CSS pixel value.
        imageHeight = (int)(metrics.widthPixels / density * 200) / 300;

        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics);

        imageHeight = (int) (imageHeight / density);

        // Physical pixel width, used as the w= resize parameter for most images.
        imageWidth = metrics.widthPixels;

        // Header is 15 px, or 53 px when this is a streaming app and the station is on air. Footer
        // is 50 px on phones or 90 px on tablets, plus 10. On a phone without the bar,
        // footerHeightString is 15 + 60 = "75px", and generateCSS also receives the bare 50.
        int headerHeight = 15;

        if (streamingApp && onAir) {
            headerHeight = 53;
        }

        String headerHeightString = headerHeight + "px";

        String streamingBarHeightString = (streamingApp && onAir) ? "40px" : "0";

        int footerHeight = 50;

        boolean isTablet = getResources ().getBoolean (R.bool.isTablet);

        if (isTablet) {
            footerHeight = 90;
        }

        footerHeight += 10;

        String footerHeightString = (headerHeight + footerHeight) + "px";

        revealAdEmptyDivHeight -= ((headerHeight * 2) + footerHeight);

        String carbonCore = "";

        // articlesCore is the ad-unit path used by the reveal-ad logic. carbonCore is the root
        // path with the "/brandedApp/" part removed, for the general ad setup script.
        String articlesCore = Utility.buildDFPPath ("articles", getActivity());

        carbonCore = Utility.buildDFPPath ("", getActivity());

        carbonCore = carbonCore.replace ("/brandedApp/", "");

        float height = webView.getMeasuredHeight() - listenLiveView.getHeight ();

        float scaledNormalRevealAdWidth = normalRevealAdSize.getWidth ();

        float scaledNormalRevealAdHeight = normalRevealAdSize.getHeight ();

        float scaledSmallRevealAdWidth = smallRevealAdSize.getWidth ();

        float scaledSmallRevealAdHeight = smallRevealAdSize.getHeight ();

        if ( height >= (scaledNormalRevealAdHeight * webView.getScale ())) {
            scaledNormalRevealAdWidth = normalRevealAdSize.getWidth ();

            scaledNormalRevealAdHeight = normalRevealAdSize.getHeight ();
        } else {
            scaledSmallRevealAdWidth = smallRevealAdSize.getWidth ();

            scaledSmallRevealAdHeight = smallRevealAdSize.getHeight ();
        }

        // Order matters in the head: playerInfoList and youTubeIFrameAPIReady must exist before
        // any article's YouTube script pushes into them, and the ad libraries must be set up
        // before the body's slot definitions queue work on them.
        String html = "<!doctype html><html><head>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />" +
            "<link rel='stylesheet' id='ts3-css' href='" + cssURL + "?date=" + cssCacheBusting + "' type='text/css' media='all' />" +
            "<link rel='stylesheet' href='https://fonts.googleapis.com/css?family=Roboto:400,500,700,300|Roboto+Condensed:300,400,700'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + formFadeCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + gravityFormCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + easyEntryCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + newsletterCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + podcastPlayerCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + sweepsCSSURL + "&v=" + gitHash + "'>" +
            "<link rel='stylesheet' href='" + getString (R.string.carbon_url_prefix) + domain + customCSSURL + "&v=" + gitHash + "'>" +
            "<style type='text/css'>" + CarbonHelper.generateCSS (headerHeightString, imageHeight, linkColor, streamingBarHeightString, footerHeightString, revealAdEmptyDivHeight, (footerHeight - 10), getActivity ()) + "</style>" +
            "<script src='" + reactJSURL + "?v=" + gitHash + "'></script>" +
            CarbonHelper.generateJavascriptForDFP (domain, carbonCore) +
            "<script>var youTubeIFrameAPIReady = false;var playerInfoList = [];</script>" +
            CarbonHelper.generateJavascriptForRevealAdLogic (articlesCore) +
            "<script>\n" +
            "   var ZERG = ZERG || {};\n" +
            "   ZERG.domain = \"" + domain + "\";\n" +
            "   ZERG.user = 0;\n" +
            "</script>" +
            "</head>" +
            "<body>" + generateHTMLForArticle (article) + generateHTMLForAnchoredDFPAd() + "<script>function init() {" +
            "    var imgDefer = document.getElementsByTagName('img');" +
            "    for (var i=0; i<imgDefer.length; i++) {" +
            "        if(imgDefer[i].getAttribute('data-src')) {" +
            "            imgDefer[i].setAttribute('src',imgDefer[i].getAttribute('data-src'));" +
            "        } } }window.onload = init;</script></body></html>";

        // Logs the document in 2048-character pieces, because logcat truncates a long single
        // message.
        for (int i = 0; i < html.length(); i += 2048) {
            Log.d("HTML", html.substring(i, Math.min(html.length(), i + 2048)));
        }

        // A full load with the site as base URL, so relative and "//" URLs resolve against it. It
        // fires onPageStarted and onPageFinished, which drive webViewLoading.
        webView.loadDataWithBaseURL (getString (R.string.carbon_url_prefix) + domain, html, "text/html", "utf-8", null);

        if (article != null) {
            Analytics.getInstance (getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, article.getUrl(), Analytics.ArticleViewType.STANDARD, article, getActivity());
        }
    }

    /**
     * Returns the offline heading when there is no article and no connection. An article with pod
     * content becomes its body plus footer. Anything else, such as a null article while online or
     * an article without pod content, gives an empty string.
     */
    private String generateHTMLForArticle (Article article)
    {
        String html = "";

        if (article == null && !hasInternet) {
            System.out.println ("the article is nil!");

            html += "<h1 class='article'>No Internet Connection</h1>";

            return html;
        }

        if (article != null && article.getPodContent() != null) {
            html = generateHTMLForPodContent (article.getPodContent(), false, article);

            html = addArticleFooter (html, article);

            return html;
        }

        return html;
    }

    /**
     * Turns a JSON array of {type, data} blocks into HTML, one switch case per block type; unknown
     * types add nothing. If the text is not a JSON array the result is empty. A JSONException
     * stops the loop and returns whatever was built before it.
     */
    private String generateHTMLForPodContent (String podContent, boolean isHeader, Article article)
    {
        String html = "";

        try {
            if (!(new JSONTokener (podContent).nextValue() instanceof JSONArray)) {
                return html;
            }

            JSONArray jsonArray = new JSONArray (podContent);

            for (int i = 0; i < jsonArray.length (); i++)
            {
                JSONObject itemObj = jsonArray.getJSONObject (i);

                if (itemObj.has("type") && itemObj.has("data"))
                {
                    String type = itemObj.getString ("type");

                    JSONObject data = itemObj.getJSONObject ("data");

                    // For body content the article header is written just before the first block,
                    // if that block has both type and data. Header pods pass isHeader true, so a
                    // header never recurses into another header.
                    if (i == 0 && !isHeader) {
                        html = addArticleHeader(html, article);
                    }

                    switch (type) {
                        // List posts need an items array. The media-poll layout turns the list
                        // into a <ul> of vote cards and hides index numbers.
                        case "singlePostList":
                            if (!data.has("items")) {
                                break;
                            }

                            JSONArray items = data.getJSONArray ("items");

                            if (data.has("initialListPostContents")) {
                                html += "<div id='initialListPostContents'>" + data.getString ("initialListPostContents") + "</div>";
                            }

                            boolean showIndex = true;

                            if (data.has("index_display")) {
                                if (data.getString ("index_display").equals("hide")) {
                                    showIndex = false;
                                }
                            }

                            boolean isMediaPoll = false;

                            if (data.has("layout")) {
                                if (data.getString ("layout").equals("media-poll")) {
                                    html += "<ul class='media-poll'>";

                                    showIndex = false;

                                    isMediaPoll = true;
                                }
                            }

                            String postID = data.has ("post_id") ? data.getString ("post_id") : "";

                            String pollID = data.has ("poll_id") ? data.getString ("poll_id") : "";

                            // "none" means the poll sets no vote interval, and voteMediaPoll then
                            // skips its time check.
                            String density = data.has ("density") ? data.getString ("density") : "none";

                            for (int j = 0; j < items.length(); j++)
                            {
                                String number = "";

                                JSONObject item = items.getJSONObject(j);

                                if (isMediaPoll)
                                {
                                    if (item.has("answer_id") && item.has("image_src") && item.has("title") && item.has("desc1") && item.has("desc2")) {
                                        // Poll images are square at 40% of the screen width: 1080
                                        // px gives 432, sent as both w and h.
                                        int size = (int) (imageWidth * 0.4);

                                        String answerID = item.getString("answer_id");

                                        html += "<li>";
                                        html += "<figure>";
                                        html += "<image src='" + item.getString("image_src") + "?w=" + size + "&h=" + size + "&zc=1&s=0&a=t&q=89' />";
                                        html += "</figure>";
                                        html += "<section>";
                                        html += "<h3>";
                                        html += item.getString("title");
                                        html += "</h3>";
                                        html += "<div class='description'>";
                                        html += "<span class='desc1'>" + item.getString("desc1") + "</span>";
                                        html += "<span class='desc1'>" + item.getString("desc2") + "</span>";
                                        html += "</div>";

                                        html += "<p><button onclick='location.href=\"mediapoll://?answer_id=" + answerID + "&poll_id=" + pollID + "&post_id=" + postID + "&density=" + density + "&article_url=" + article.getUrl() + "\" 'class='article'>VOTE</button></p>";

                                        html += "</section>";
                                        html += "</li>";
                                    }
                                } else {
                                    html += "<div class='listPostContainer'>";

                                    // Ordinary list items need index and title. Without them, the
                                    // rest of that item's markup is not written.
                                    if (!item.has("index")) {
                                        continue;
                                    }

                                    number = item.getString("index");

                                    if (showIndex) {
                                        html += "<div class='listPostNumber'>" + number + "</div>";
                                    }

                                    html += "<div class='listPostTitleContainer'>";

                                    if (!item.has("title")) {
                                        continue;
                                    }

                                    html += "<h2>" + item.getString("title") + "</h2>";

                                    if (item.has("subtitle")) {
                                        html += "<h3>" + item.getString("subtitle") + "</h3>";
                                    }

                                    html += "</div>";

                                    html += "</div>";

                                    if (item.has("desc")) {
                                        String description = item.getString("desc");

                                        if (!description.isEmpty()) {
                                            html += "<p class='listPostDescription'>" + description + "</p>";
                                        }
                                    }

                                    if (item.has("link_items")) {
                                        JSONArray links = item.getJSONArray("link_items");

                                        for (int k = 0; k < links.length(); k++) {
                                            JSONObject link = links.getJSONObject(k);

                                            if (link.has("label") && link.has("url")) {
                                                String label = link.getString("label");

                                                String url = link.getString("url");

                                                html += "<p class='listPostDescription'><a href='" + url + "'>" + label + "</a></p>";
                                            }
                                        }
                                    }

                                    // Video items embed their HTML as it is. Image items use a
                                    // lazy placeholder whose data-src is filled by init().
                                    if (item.has("media_type")) {
                                        String mediaType = item.getString("media_type");

                                        if (mediaType.equals("video")) {
                                            if (item.has("media_video_embed")) {
                                                String videoHTML = item.getString("media_video_embed");

                                                html += "<p>" + videoHTML + "</p>";
                                            }
                                        } else if (mediaType.equals("image")) {
                                            if (item.has("image")) {
                                                JSONObject imageObject = item.optJSONObject("image");

                                                if (imageObject != null) {
                                                    if (imageObject.has("datasrc")) {
                                                        String datasrc = imageObject.getString("datasrc");

                                                        html += "<p class='full-width' style='text-align: center;'><img src='" + loadingImageURL + "' data-src='" + datasrc + "' /></p>";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (isMediaPoll) {
                                html += "</ul>";
                            }

                            break;

                        // Button blocks become a link around an uppercase button. The href goes
                        // through parseCarbonURL first.
                        case "singlePostButton":
                            if (data.has("href") && data.has("title"))
                            {
                                String href = data.getString("href");

                                href = CarbonHelper.parseCarbonURL (href, getActivity());

                                String title = data.getString("title");

                                title = title.toUpperCase();

                                html += "<p><a href='" + href + "'><button class='article'>" + title + "</button></a></p>";
                            }
                            break;

                        // Skipped when the article disables in-article ads. The "mid" ad closes
                        // the mainContent div and reopens it, so the ad sits outside the text
                        // column.
                        case "singlePostInArticleAd":
                            if (article.isDisableInArticleAdApp() == false) {
                                html += generateHTMLForDFPAd ("mid");
                            }
                            break;

                        // Images are requested at screen width with quality 80. GIF URLs are used
                        // unchanged. An optional non-empty href wraps the image in a link, and an
                        // optional caption follows it.
                        case "singlePostImage":
                            if (data.has("url"))
                            {
                                String url = data.getString("url");

                                String imageURL = url + "?w=" + imageWidth + "&a=t&q=80";

                                if (url.endsWith(".gif")) {
                                    imageURL = url;
                                }

                                boolean hasLink = false;

                                String href = "";

                                if (data.has("href") && data.getString("href") != null && !data.getString("href").isEmpty()) {
                                    hasLink = true;

                                    href = data.getString("href");
                                }

                                html += "<p class='full-width' style='text-align: center;'>";

                                if (hasLink) {
                                    html += "<a href=\"" + href + "\">";
                                }

                                html += "<img style='width: 100%;' src='" + loadingImageURL + "' data-src='" + imageURL + "' />";

                                if (hasLink) {
                                    html += "</a>";
                                }

                                if (data.has("caption"))
                                {
                                    String caption = data.getString("caption");

                                    html += "<br /><span style='font-size: 12px; color: #5b5b5b; line-height: 1.2em; display: inline-block; padding-top: 5px; padding-left: 15px; padding-right: 15px;'>" + caption + "</span>";
                                }

                                html += "</p>";
                            }

                            break;

                        case "singlePostText":
                        case "singlePostOembedProcessed":

                            if (data.has("text"))
                            {
                                String text = data.getString("text");

                                // Text blocks that begin with an empty non-breaking-space
                                // paragraph are dropped entirely.
                                if (!text.startsWith ("<p>&#xA0;</p>")) {
                                    html += text;
                                }
                            }

                            break;

                        // Each widget gets a unique container id from formIndex and a loader
                        // function name. Its bundle script is written once per document, except
                        // the newsletter script, which is written for every newsletter block.
                        case "singlePostEasyentry":
                        case "singlePostGravityform":
                        case "singlePostNewsletter":
                        case "singlePostThebeetreview":
                        case "singlePostPodcastplayer":
                        case "singlePostSocialsweeps":

                            String formType = "";

                            String functionName = "";

                            String styleString = "";

                            formIndex++;

                            if (itemObj.getString("type").equals("singlePostGravityform")) {
                                formType = "gravity";

                                functionName = "loadGravityForm";

                                if (!loadedGravityForm) {
                                    loadedGravityForm = true;

                                    html += "<script src='" + gravityFormJSURL + "?v=" + gitHash + "'></script>";
                                }
                            } else if (itemObj.getString("type").equals("singlePostEasyentry")) {
                                formType = "easyentry";

                                functionName = "loadEasyentry";

                                if (!loadedEasyEntry) {
                                    loadedEasyEntry = true;

                                    html += "<script src='" + easyEntryJSURL + "?v=" + gitHash + "'></script>";
                                }
                            } else if (itemObj.getString("type").equals("singlePostNewsletter")) {
                                formType = "newsletter";

                                functionName = "loadNewsletter";

                                styleString = " class='full-width' style='margin-top: 15px;'";

                                html += "<script src='" + newsletterJSURL + "?v=" + gitHash + "'></script>";
                            } else if (itemObj.getString("type").equals("singlePostThebeetreview")) {
                                formType = "thebeetreview";

                                functionName = "loadThebeetreview";

                                styleString = " class='full-width' style='margin-top: 15px;'";

                                if (!loadedTheBeetReview) {
                                    loadedTheBeetReview = true;

                                    formType = "thebeetreview";

                                    html += "<script src='" + theBeetReviewJSURL + "?v=" + gitHash + "'></script>";
                                }
                            } else if (itemObj.getString("type").equals("singlePostPodcastplayer")) {
                                formType = "podcastplayer";

                                functionName = "loadPodcastPlayer";

                                styleString = " class='podcast-player-container'";

                                if (!loadedPodcastPlayer) {
                                    loadedPodcastPlayer = true;

                                    formType = "podcastplayer";

                                    html += "<script src='" + podcastPlayerJSURL + "?v=" + gitHash + "'></script>";
                                }
                            } else if (itemObj.getString("type").equals("singlePostSocialsweeps")) {
                                formType = "sweeps";

                                functionName = "loadSweeps";

                                styleString = " class='social-sweeps-container'";

                                if (!loadedSweeps) {
                                    loadedSweeps = true;

                                    formType = "sweeps";

                                    html += "<script src='" + sweepsJSURL + "?v=" + gitHash + "'></script>";
                                }
                            }

                            // The configuration is built by hand as {"json": {...}, "<formType>":
                            // {"type": ..., "data": ..., "device": "app"}}. The data object is
                            // serialized with toString so its contents are escaped correctly.
                            String optionsString = "{\"json\": {\"response\": {\"options\": {\"env\": \"production\"}}},\"" + formType + "\": {\"type\": \"" + itemObj.getString("type") + "\",";

                            String defaultsData = "";

                            ParseUser currentUser = ParseUser.getCurrentUser();

                            // For the sweeps widget with a signed-in Parse user, the stored name,
                            // email, phone and zip are added to data as userInfo, and so reach the
                            // widget's configuration.
                            if (currentUser != null && itemObj.getString("type").equals("singlePostSocialsweeps")) {
                                JSONObject userInfo = new JSONObject ();

                                if (currentUser.getString("name") != null) {
                                    userInfo.put ("name", currentUser.getString("name"));
                                }

                                if (currentUser.getString("emailAddress") != null) {
                                    userInfo.put ("email", currentUser.getString("emailAddress"));
                                }

                                if (currentUser.getString("phone") != null) {
                                    userInfo.put ("phone", currentUser.getString("phone"));
                                }

                                if (currentUser.getString("zip") != null) {
                                    userInfo.put ("zipcode", currentUser.getString("zip"));
                                }

                                data.put ("userInfo", userInfo);
                            }

                            String dataString = "\"data\":" + data.toString () + ",\"device\": \"app\"}}";

                            // URL-encoding with '+' changed to '%20' lets decodeURIComponent in
                            // the page restore spaces, and Base64 makes the payload a safe string
                            // literal. "a b" becomes "a+b", then "a%20b", then "YSUyMGI=", and the
                            // page reverses this with atob and decodeURIComponent.
                            String encodedString = URLEncoder.encode (optionsString + defaultsData + dataString, "UTF-8").replace ("+", "%20");

                            encodedString = Base64.encodeToString (encodedString.getBytes (), Base64.NO_WRAP);

                            html += "<div id='" + formType + "-" + formIndex + "'" + styleString + "></div>";
                            html += "<script type='text/javascript'>var elemId = '" + formType + "-" + formIndex + "';";
                            html += "var json = JSON.parse(decodeURIComponent(atob('" + encodedString + "')));";
                            // If the loader function is already defined it is called at once;
                            // otherwise the script checks every 100 ms until the bundle defines
                            // it, then calls it with the container id and the decoded
                            // configuration.
                            html += "(function(w){";
                            html += "if( w." + functionName + " ){";
                            html += "    w." + functionName + "( elemId, json );";
                            html += "    }else{";
                            html += "   var t = setInterval(function(){";
                            html += "        if( w." + functionName + " ){";
                            html += "            clearTimeout( t );";
                            html += "            w." + functionName + "( elemId, json );";
                            html += "        }";
                            html += "    }, 100 );";
                            html += "}";
                            html += "})(window);</script>";
                            break;

                        // YouTube embeds get a scripted player. Other providers are wrapped in a
                        // paragraph with the id oEmbed-<article>-<block>. Facebook embeds load the
                        // Facebook SDK once per document when the article has an app id, and ask
                        // an already-loaded SDK to parse that paragraph.
                        case "singlePostOembed":
                            if (data.has("provider_name") && data.getString("provider_name").equals("YouTube")) {
                                html += generateHTMLForYouTube(data);
                            } else {
                                if (data.has("html"))
                                {
                                    String oembedHTML = data.getString("html");

                                    html += "<p id='oEmbed-" + articleIndex + "-" + i + "' class='full-width'>" + oembedHTML + "</p>";

                                    if (data.has("provider_name"))
                                    {
                                        if (data.getString("provider_name").equals("Facebook"))
                                        {
                                            if (article.getFacebookAppId() != null && !article.getFacebookAppId ().isEmpty() && !loadedFacebook)
                                            {
                                                loadedFacebook = true;

                                                String facebookScript = CarbonHelper.generateJavascriptForFacebook (article.getFacebookAppId());

                                                html += facebookScript;
                                            }

                                            html += "<script type='text/javascript'>";
                                            html += "if( window.FB ){";
                                            html += "     var elem = document.getElementById('oEmbed-" + articleIndex + "-" + i + "');";
                                            html += "     window.FB.XFBML.parse( elem );";
                                            html += "}";
                                            html += "</script>";
                                        }
                                    }
                                }
                            }

                            break;
                        case "singlePostNdn":
                            if (data.has("html"))
                            {
                                html += "<p class='full-width'>" + data.getString("html") + "<div style='height: 50px; margin: 0 0 -50px 0;'></div></p>";
                            }
                            break;

                        // These block types insert the server's HTML unchanged inside a full-width
                        // paragraph.
                        case "singlePostPolldaddy":
                        case "singlePostGeneric":
                        case "singlePostTable":
                            if (data.has("html"))
                            {
                                html += "<p class='full-width'>" + data.getString("html") + "</p>";
                            }
                            break;

                        case "singlePostGallery":

                            html += generateHTMLForGallery(data);

                            break;

                        // Audio uses src, or mp3 when src is absent. The URL goes through
                        // parseCarbonURL, and an optional title is shown as a sub-heading.
                        case "singlePostAudio":
                            String title = "";

                            if (data.has("title")) {
                                title = data.getString("title");
                            }

                            String src = "";

                            if (data.has("src")) {
                                src = data.getString("src");
                            } else if (data.has("mp3")) {
                                src = data.getString("mp3");
                            }

                            src = CarbonHelper.parseCarbonURL (src, getActivity());

                            if (!title.isEmpty()) {
                                html += "<div class='sub-title'><h2>" + title + "</h2></div>";
                            }

                            html += "<p><audio controls style='width: 100%;'><source src='" + src + "' type='audio/mpeg'></audio></p>";

                            break;

                        case "singlePostPano":

                            if (data.has("image"))
                            {
                                String panoURL = data.getString("image");

                                panoURL = CarbonHelper.parseCarbonURL (panoURL, getActivity());

                                String backgroundURL = panoURL + "?w=" + imageWidth + "&a=t&q=80";

                                String caption = "Panorama";

                                if (data.has("caption") && !data.getString("caption").isEmpty()) {
                                    caption = data.getString("caption");
                                }

                                html += "<p class='buttonContainer full-width'>";

                                html += "<button onclick='location.href=\"pano://?image=" + panoURL + "\"' style='background-image: url(\"";

                                html += backgroundURL + "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";

                                html += "<img src='" + panoIconURL + "' style='width: 80px; height: 80px;' /><br /><br /><span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>" + caption + "</span>";

                                html += "</button>";

                                html += "</p>";
                            }

                            break;

                        case "singlePostFlash":

                            if (data.has("url"))
                            {
                                html += "<p class='full-width'><img style='width: 100%;' src='" + data.getString("url") + "' /></p>";
                            }

                            break;

                        case "singlePostPullquote":

                            if (data.has("contents"))
                            {
                                html += "<q class='pullquote'>" + data.getString("contents") + "</q>";
                            }

                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (JSONException ex) {
            // A JSONException ends processing; the HTML built so far is still returned by the
            // caller's return statement.
            ex.printStackTrace ();
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace ();
        }

        return html;
    }

    /**
     * Returns an empty string when the author has no name. Otherwise it writes an avatar link; the
     * name link is added only when the article has a single author.
     */
    private String generateHTMLForAuthor (JSONObject object, boolean hasMultipleAuthors)
    {
        String html = "";

        try {
            String authorName = "";

            if (object.has("name")) {
                authorName = object.getString ("name");
            }

            String authorImage = "";

            if (object.has("thumbnail")) {
                authorImage = object.getString ("thumbnail");

                authorImage = CarbonHelper.parseCarbonURL (authorImage, getActivity());
            }

            String authorUrl = "";

            if (object.has("url")) {
                authorUrl = object.getString ("url");

                authorUrl = CarbonHelper.parseCarbonURL (authorUrl, getActivity());
            }

            if (!authorName.isEmpty()) {
                html += "<div class='author-image'><a data-image='" + authorImage + "' href='" + authorUrl + "' style='background-image: url(\"" + authorImage + "?w=300&q=75\")'></a></div>";

                if (!hasMultipleAuthors) {
                    html += "<a class='author' href='" + authorUrl + "'>" + authorName + "</a>";
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace ();
        }

        return html;
    }

    /**
     * The video id comes from videoId or, failing that, from the embed HTML between "embed/" and
     * "?feature"; the last match wins. ".../embed/abc123?feature=oembed" gives "abc123". With no
     * id the result is empty.
     */
    private String generateHTMLForYouTube (JSONObject object)
    {
        String html = "";

        try {
            int height = 0;
            int width = 0;

            if (object.has("height") && object.has("width")) {
                height = object.getInt("height");
                width = object.getInt("width");
            }

            String videoId = "";

            if (object.has("videoId")) {
                videoId = object.getString("videoId");
            } else if (object.has("html")) {
                String htmlString = object.getString("html");

                String pattern = "embed/(.*?)\\?feature";

                Pattern p = Pattern.compile(pattern, Pattern.DOTALL);

                Matcher m = p.matcher(htmlString);

                while (m.find()) {
                    videoId = m.group(1);
                }
            }

            if (videoId != null && !videoId.isEmpty()) {
                html = "<div id=\"player-" + videoId + "\" class='full-width' style='margin-bottom: 1em; width: 100vw'></div>\n";

                html += "<script>";

                // The first YouTube embed in a document adds the iframe API loader and its helper
                // functions. onYouTubeIframeAPIReady creates every player queued before the API
                // was ready.
                if (!loadedYouTube) {
                    loadedYouTube = true;

                    html += "var tag = document.createElement('script');\n\n" +
                            "      tag.src = \"https://www.youtube.com/iframe_api\";\n" +
                            "      var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                            "      firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);";

                    html += "function onYouTubeIframeAPIReady() {" +
                            "           youTubeIFrameAPIReady = true;" +
                            "           for (var i = 0; i < playerInfoList.length;i++) {\n" +
                            "               var playerInfo = playerInfoList[i];" +
                            "               createPlayer(playerInfo.id, playerInfo.width, playerInfo.height);\n" +
                            "           }" +
                            "       }";

                    // While a video plays, the anchored ad container from
                    // generateHTMLForAnchoredDFPAd is hidden, and it is shown again on any other
                    // state. This depends on that container's id.
                    html += "function onPlayerStateChange(event) {\n" +
                            "           if (event.data == YT.PlayerState.PLAYING) {\n" +
                            "               document.getElementById('dfp-anchored-container').style.display = 'none';\n" +
                            "           } else {\n" +
                            "               document.getElementById('dfp-anchored-container').style.display = 'block';\n" +
                            "           }\n" +
                            "      }";

                    html += "function createPlayer(videoId, width, height) {" +
                            "         var player;" +
                            "         var screenW = screen.width;" +
                            "         var videoHeight = 0.562 * screenW;" +
                            "         player = new YT.Player('player-' + videoId, {\n" +
                            "          height: videoHeight,\n" +
                            "          width: width,\n" +
                            "          videoId: videoId,\n" +
                            "          events: {\n" +
                            "           'onStateChange': onPlayerStateChange\n" +
                            "          }\n" +
                            "         });" +
                            "      }";
                }

                // Creates the player now if the API is ready; otherwise it queues the video in
                // playerInfoList for onYouTubeIframeAPIReady.
                html += "if (youTubeIFrameAPIReady) {";
                html += "     createPlayer('" + videoId + "','" + width + "','" + height + "');";
                html += "} else {";
                html += "     playerInfoList.push({id:'" + videoId + "', width:'" + width + "', height:'" + height + "'});";
                html += "}";
                html += "</script>";
            }
        } catch (JSONException ex) {
            ex.printStackTrace ();
        }

        return html;
    }

    /**
     * Builds a banner slot of type "mid" or "bottom". The 'pos' value is 320, or 728 on tablets,
     * plus "a" for mid or "b" for bottom, so a tablet mid ad gets "728a". The script reads
     * TSMAdSettingsN and kwsN, so the same article's header must already be in the document.
     */
    private String generateHTMLForDFPAd (String type)
    {
        String html = "";

        String widthHeight = "";

        String core = "";

        core = Utility.buildDFPPath ("articles", getActivity());

        widthHeight = generateDFPSizes();

        String idType = "320";

        if (getResources().getBoolean (R.bool.isTablet)) {
            idType = "728";
        }

        if (type.equals("mid")) {
            idType += "a";
        } else if (type.equals("bottom")) {
            idType += "b";
        }

        String styleString = "";

        String pos = "";

        if (type.equals("mid")) {
            html += "</div>";

            styleString = "dfp-bannerAd";

            pos = additionalDFPTargetingFirst;
        } else {
            styleString = "dfp-bannerAd dfp-bannerAd-bottom";

            pos = additionalDFPTargetingSecond;
        }

        // The id div-dfp-bannerAd-<type>-<articleIndex> is also the slotIdMap key, and
        // addArticleFooter refreshes slots by exactly these names.
        html += "<div id='div-dfp-bannerAd-" + type + "-" + articleIndex + "' class='" + styleString + "'>";

        html += "    <script type='text/javascript'>";
        // Work is queued first on the Prebid queue and then on the googletag command queue, so it
        // runs only once both libraries are ready.
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";
        html += "                var slot = googletag.defineSlot('" + core + "', " + widthHeight + ",'div-dfp-bannerAd-" + type + "-" + articleIndex + "').setTargeting('pos', ['" + idType + "','" + pos + "']).addService(googletag.pubads());";
        html += "                slotIdMap[ 'div-dfp-bannerAd-" + type + "-" + articleIndex + "' ] = slot;";
        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slot.setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('div-dfp-bannerAd-" + type + "-" + articleIndex + "');";
        html += "            });";
        html += "        });";
        html += "    </script>";

        html += "</div>";

        if (type.equals("mid")) {
            html += "<div class='mainContent'>";
        }

        return html;
    }

    /**
     * The sticky banner is written once per document by loadBaseHTML: 320x50, or 728x90 on
     * tablets, with a fixed 'dfp-anchored' id. Its targeting uses the settings of the article
     * being built then, index 0. refreshAnchoredDFPAd requests new ads for it later.
     */
    private String generateHTMLForAnchoredDFPAd ()
    {
        String html = "";

        String core = "";

        core = Utility.buildDFPPath ("articles", getActivity());

        String idType = "320h";

        String sizes = "[320, 50]";

        if (getResources().getBoolean (R.bool.isTablet)) {
            idType = "728h";

            sizes = "[728, 90]";
        }

        html += "<div id='dfp-anchored-container'>";

        html += " <div id='dfp-anchored'>";

        html += "    <script type='text/javascript'>";
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";
        html += "                var slot = googletag.defineSlot('" + core + "', " + sizes + ",'dfp-anchored').setTargeting('pos', ['" + idType + "']).addService(googletag.pubads());";
        html += "                slotIdMap[ 'dfp-anchored' ] = slot;";
        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slot.setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('dfp-anchored');";
        html += "            });";
        html += "        });";
        html += "    </script>";

        html += " </div>";

        html += "</div>";

        return html;
    }

    /**
     * Asks the page to fetch a new ad for the anchored slot. It uses evaluateJavascript from
     * KitKat on and a javascript: URL before that.
     */
    private void refreshAnchoredDFPAd ()
    {
        System.out.println ("REFRESHING 320H AD");

        String script = "window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['dfp-anchored'] ); }); });";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript (script, null);

        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Only the first article writes the dfp-revealAd div. Later calls retarget and display the
     * slot already stored in slotIdMap['dfp-revealAd'], so that entry must exist in the page
     * first.
     */
    private String generateHTMLForRevealAd ()
    {
        String html = "";

        if (articleIndex == 0) {
            html +=  "<div id='dfp-revealAd'></div>";
        }

        html += "    <script type='text/javascript'>";
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";

        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slotIdMap[ 'dfp-revealAd' ].setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slotIdMap[ 'dfp-revealAd' ].setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('dfp-revealAd');";
        html += "            });";
        html += "        });";
        html += "    </script>";

        return html;
    }

    /**
     * Returns the tablet or phone size list from resources. It is pasted unchanged into
     * defineSlot, so it must be valid JavaScript.
     */
    private String generateDFPSizes ()
    {
        String widthHeight = "";

        if (getResources().getBoolean (R.bool.isTablet)) {
            widthHeight = getResources().getString(R.string.dfp_article_tablet);
        } else {
            widthHeight = getResources().getString(R.string.dfp_article_phone);
        }

        return widthHeight;
    }

    /**
     * Appends HTML to the end of the live document. The offset is recorded first, while the
     * content still ends with the previous article. Payload encoding works as for widget
     * configuration. A contextual fragment is used because scripts inside it run when it is
     * inserted, and init() then fills in the new lazy images.
     */
    private void addArticleHTML (String html)
    {
        try {
            if (!nextArticleLinkAdded) {
                saveArticleOffset ();
            }

            String encodedHTML = URLEncoder.encode (html, "UTF-8").replace ("+", "%20");

            encodedHTML = Base64.encodeToString (encodedHTML.getBytes (), Base64.NO_WRAP);

            String script = "var script = decodeURIComponent(atob(\"" + encodedHTML + "\")); var range = document.createRange(), fragment = range.createContextualFragment( script ); document.body.appendChild( fragment ); init();";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript (script, null);

            } else {
                webView.loadUrl("javascript:" + script);
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace ();
        }
    }

    /**
     * Opens an <article> tagged with the URL path, defines TSMAdSettingsN and kwsN for this
     * article's ad slots, then writes the internal-ad holder, title, byline, header media and the
     * opening mainContent div.
     */
    private String addArticleHeader (String html, Article article)
    {
        String location = "";

        try {
            if (article != null) {
                Uri uri = Uri.parse (article.getUrl ());

                if (uri != null && uri.getPath() != null) {
                    location = uri.getPath ();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace ();
        }

        html += "<article data-location='" + location + "'>";

        String settings = "";

        if (article != null && article.getDfpAdSettings() != null) {
            // Newlines are removed because the settings are placed inside a single-quoted
            // JavaScript literal, which cannot span lines.
            settings = article.getDfpAdSettings().replace ("\n", "");

            settings = settings.replace ("\"", "\\\"");
        }

        html += "<script type='text/javascript'>";

        html += "var TSMAdSettings" + articleIndex + " = JSON.parse('" + settings + "');";

        // Keywords start as the page id and author from the ad settings, then the kw, catid and
        // genre values are concatenated on.
        html += "var kws" + articleIndex + " = [ TSMAdSettings" + articleIndex + ".adPageSettings.attrs.id, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.author ];";

        html += "kws" + articleIndex + " = kws" + articleIndex + ".concat( TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kw, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.catid, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.genre );";

        html += "</script>";

        html += CarbonHelper.generateJavascriptForInternalAds (article ,articleIndex, getActivity());

        String title = article.getTitle();

        if (uppercaseFonts) {
            title = title.toUpperCase();
        }

        html += "<div class='internal-ads-header' id='internal-ads-header-" + articleIndex + "'></div>";

        // The first article puts an image header above its title. Later articles put it below the
        // byline. Other header types are rendered as pod content after the byline.
        if (articleIndex == 0 && article.getPodHeaderType() != null && (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail"))) {
            html += generateHTMLForArticleThumbnail (article, true);
        }

        html += "<h1 class='article'>" + title + "</h1>";

        String date = article.getDate();

        // Updated articles show "Updated: " before the date.
        if (article.isUpdatedDate()) {
            date = "Updated: " + date;
        }

        // Authors may be stored as one JSON object or an array. The date appears only inside this
        // byline, so an article without authors shows no date.
        if (article.getAuthors() != null && !article.getAuthors().isEmpty()) {
            try {
                html += "<h2 class='article'>";

                if (!(new JSONTokener (article.getAuthors()).nextValue() instanceof JSONArray)) {
                    if (new JSONTokener (article.getAuthors()).nextValue() instanceof JSONObject) {
                        // json object

                        JSONObject jsonObject = new JSONObject (article.getAuthors());

                        html += generateHTMLForAuthor (jsonObject, false);
                    }

                } else {
                    // json array

                    JSONArray jsonArray = new JSONArray (article.getAuthors());

                    if (jsonArray.length() > 0) {
                        boolean hasMultipleAuthors = jsonArray.length() > 1;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            html += generateHTMLForAuthor (jsonArray.getJSONObject (i), hasMultipleAuthors);
                        }
                    }
                }

                html += "<span style='margin-left: 6px; margin-right: 6px;'>|</span><time>" + date + "</time>";

                html += "</h2>";
            } catch (JSONException ex) {
                ex.printStackTrace ();
            }
        }

        if (articleIndex != 0 && article.getPodHeaderType() != null && (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail"))) {
            html += generateHTMLForArticleThumbnail (article, false);
        } else {
            if (article.getPodHeaderType() != null && article.getPodHeader() != null) {
                if (!article.getPodHeaderType().equals("singlePostImage") && !article.getPodHeaderType().equals("articleThumbnail")) {
                    html += generateHTMLForPodContent (article.getPodHeader(), true, article);
                }
            }
        }

        // Opened here and closed near the end of addArticleFooter; "mid" ads close and reopen it
        // in between.
        html += "<div class='mainContent'>";

        return html;
    }

    /**
     * Finishes an article: footer button, sponsors, internal-ad holder, cross-post note, closing
     * of mainContent, optional script, bottom ad, then a divider and a reveal ad when more
     * articles can follow. getZergnetId must not be null, since equals is called on it.
     */
    private String addArticleFooter (String html, Article article)
    {
        if (article.getPodFooter() != null && !article.getPodFooter ().isEmpty ()) {

            try {
                if (new JSONTokener (article.getPodFooter()).nextValue() instanceof JSONObject) {
                    JSONObject podFooterObject = new JSONObject (article.getPodFooter());

                    if (podFooterObject.has("data")) {
                        JSONObject dataObject = podFooterObject.getJSONObject("data");

                        if (dataObject.has("href") && dataObject.has("title"))
                        {
                            String href = dataObject.getString("href");

                            href = CarbonHelper.parseCarbonURL (href, getActivity());

                            String title = dataObject.getString("title");

                            title = title.toUpperCase();

                            html += "<p><a href='" + href + "'><button class='article'>" + title + "</button></a></p>";
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace ();
            }

        }

        if (article.getSponsors() != null && !article.getSponsors ().isEmpty ())
        {
            try {
                if ((new JSONTokener (article.getSponsors ()).nextValue() instanceof JSONArray)) {
                    JSONArray jsonArray = new JSONArray (article.getSponsors ());

                    if (jsonArray.length() > 0) {
                        html += "<div class='after-post-sponsor'>";

                        html += " <div class='sub-title'><h2>Sponsors</h2></div>";

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject (i);

                            if (object.has("imageUrl") && object.has("link")) {
                                String imageUrl = object.getString ("imageUrl");

                                // Sponsor links get externalParam appended and thumbnails sized to
                                // 300.
                                html += "<span class='post-sponsor'><a href='" + object.getString ("link") + externalParam + "'><img src='" + imageUrl + "?w=300&q=75' /></a></span>";
                            }
                        }

                        html += "</div>";
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace ();
            }
        }

        html += "<div class='internal-ads-footer' id='internal-ads-footer-" + articleIndex + "'></div>";

        if (article.getCrossPostAttribution() != null && !article.getCrossPostAttribution().isEmpty()) {
            html += "<p>" + article.getCrossPostAttribution() + "</p>";
        }

        html += "</div>";

        if (!article.getZergnetId ().equals ("-1")) {
            html += CarbonHelper.generateJavascriptForZergnet ();
        }

        html += generateHTMLForDFPAd ("bottom");

        // After articles whose index is a multiple of revealAdRefresh, only the mid slot is
        // refreshed here; after the others both mid and bottom are. So article 0 refreshes one
        // slot and article 1 refreshes two.
        if ((articleIndex % revealAdRefresh) == 0 && nextUrls.size() > 0 && !disableInfiniteScroll) {
            html += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['div-dfp-bannerAd-mid-" + articleIndex + "'] ); }); });</script>";
        } else {
            html += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['div-dfp-bannerAd-mid-" + articleIndex + "', 'div-dfp-bannerAd-bottom-" + articleIndex + "'] ); }); });</script>";
        }

        if (nextUrls.size () > 0 && !disableInfiniteScroll) {
            html += "<hr id='articleDivider-" + articleIndex + "' class='articleDivider' />";
        }

        html += "</article>";

        // Adds the reveal-ad gap, with its ADVERTISEMENT and CONTENT BELOW labels, between this
        // article and the next, then fills and refreshes the shared reveal slot.
        if ((articleIndex % revealAdRefresh) == 0 && nextUrls.size() > 0 && !disableInfiniteScroll) {
            html += "<div id='dfp-revealAd-gap-" + articleIndex + "' class='dfp-revealAd-gap'>";

            html += "   <div id='dfp-revealAd-gap-top'>ADVERTISEMENT<div class='triangle'>\u25bc</div></div>";

            html += "   <div id='dfp-revealAd-gap-bottom'>CONTENT BELOW</div>";

            html += "</div>";

            html += generateHTMLForRevealAd();

            html += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['dfp-revealAd'] ); }); });</script>";
        }

        return html;
    }

    /**
     * Width is the screen width in pixels and height is imageHeight converted back to pixels: 240
     * * 3 = 720 for a 1080-wide screen. The top variant moves up 15 px. getCaption must not be
     * null.
     */
    private String generateHTMLForArticleThumbnail (Article article, boolean topArticleImage)
    {
        String html = "";

        int width = imageWidth;

        int height = (int) (imageHeight * getActivity().getResources().getDisplayMetrics().density);

        if (topArticleImage) {
            html += "<figure class='article-thumbnail' style='margin-top: -15px;'>";
        } else {
            html += "<figure class='article-thumbnail'>";
        }

        html += " <div>";
        html += "     <img width='" + width + "' height='" + height + "' src='" + article.getThumbnail() + "?w=" + width + "&h=" + height + "&a=t&q=75' alt='thumbnail' />";
        html += "</div>";

        if (!article.getCaption ().isEmpty ()) {
            html += "<figcaption>" + article.getCaption () + "</figcaption>";
        }

        html += "</figure>";

        return html;
    }

    /**
     * Appends a teaser for the last entry in nextUrls. It runs only when articleIndex, which is at
     * least 1 by then, equals nextUrls.size(), so the list is not empty. The flag is set before
     * injection so no offset is recorded for the teaser.
     */
    private void addNextArticleHTML ()
    {
        Uri uri = Uri.parse (initialArticleURL);

        if (uri.getHost() != null) {
            nextArticleLinkAdded = true;

            String html = "<article id='next-article'>";

            html += " <div class='content'>";

            html += "     <a href='" + getResources().getString(R.string.carbon_url_prefix) + uri.getHost() + nextUrls.get(nextUrls.size() - 1).getUrl() + "'>";
            html += "         <figure><img src='" + nextUrls.get(nextUrls.size() - 1).getThumbnail() + "?w=300&q=75'></figure>";
            html += "         <div class='arrow'><div></div></div>";
            html += "         <div class='text'>";
            html += "             <span class='label'>Next Article</span>";
            html += "             <h2>" + nextUrls.get(nextUrls.size() - 1).getTitle() + "</h2>";
            html += "         </div>";
            html += "     </a>";

            html += " </div>";

            html += "</article>";

            addArticleHTML (html);
        }
    }

    /**
     * Needs url and layout; otherwise it returns at most the title. "fullscreen" gives one
     * slideshow button. An empty layout, "list" or "grid" renders every photo group. Any other
     * layout renders only the title.
     */
    private String generateHTMLForGallery (JSONObject data)
    {
        String html = "";

        try {
            if (!data.has("url")) {
                return html;
            }

            String slideshowUrl = data.getString("url");

            if (data.has("title")) {
                String title = data.getString("title");

                if (!title.isEmpty()) {
                    html += "<section class='sub-title'><h2 class='photogallery-title'>" + title + "</h2></section>";
                }
            }

            if (!data.has("layout")) {
                return html;
            }

            String layout = data.getString("layout");

            if (layout.equals("fullscreen")) {
                // Uses the gallery's thumbnail at screen width if there is one, otherwise the
                // default slideshow image. portraitmode defaults to 0 and the slideshow opens at
                // index 0.
                String imageUrl = slideshowImageURL;

                if (data.has("thumbnail")) {
                    imageUrl = data.getString("thumbnail");

                    imageUrl += "?w=" + imageWidth + "&a=t&q=80";
                }

                html += "<p class='buttonContainer full-width'>";

                html += "<button onclick='location.href=\"gallery://?url=" + slideshowUrl + "&portraitmode=";

                int portraitMode = 0;

                if (data.has("portraitmode")) {
                    portraitMode = data.getInt ("portraitmode");
                }

                html += portraitMode + "&index=0\"' style='background-image: url(\"";

                html += imageUrl + "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";

                html += "<img src='" + slideshowIconURL + "' style='width: 80px; height: 80px;' /><br /><br /><span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>Slideshow</span>";

                html += "</button>";

                html += "</p>";

                return html;
            } else if (layout.isEmpty() || layout.equals("list") || layout.equals("grid")) {
                // get the galleryImages item, then get the gallery array item
                if (!data.has("galleryImages")) {
                    return html;
                }

                JSONObject galleryImages = data.getJSONObject("galleryImages");

                if (!galleryImages.has("gallery")) {
                    return html;
                }

                JSONArray gallery = galleryImages.getJSONArray("gallery");

                for (int i = 0; i < gallery.length(); i++) {
                    JSONObject galleryItem = gallery.getJSONObject(i);

                    if (galleryItem.has("photo"))
                    {
                        String listContainerGallery = " list-photogallery";

                        if (layout.equals("grid")) {
                            listContainerGallery = " grid-photogallery";
                        }

                        html += "<div class='photogallery-wrapper" + listContainerGallery + "'>";

                        if (galleryItem.has("description")) {
                            html += "<div class='photogallery-description'>";
                            html += galleryItem.getString("description");
                            html += "</div>";
                        }

                        if (galleryItem.has("credit")) {
                            String creditHTML = "";

                            String credit = galleryItem.getString("credit");

                            creditHTML = credit;

                            if (galleryItem.has("creditUrl")) {
                                String creditUrl = galleryItem.getString("creditUrl");

                                creditHTML = "<a href='" + creditUrl + "'>" + credit + "</a>";
                            }

                            html += "<p class='photogallery-credit'>Gallery Credit: " + creditHTML + "</p>";
                        }

                        html += "<div class='photogallery-container'>";

                        JSONArray photoGroup = galleryItem.getJSONArray("photo");

                        int imageCount = 0;

                        // Photos without a photo-url are skipped but still counted, so imageCount
                        // keeps matching each photo's position in the group and the grid's index=
                        // value selects the right slide.
                        for (int j = 0; j < photoGroup.length(); j++) {
                            JSONObject photo = photoGroup.getJSONObject(j);

                            if (!photo.has("photo-url")) {
                                imageCount++;

                                continue;
                            }

                            String photoUrl = photo.getString("photo-url");

                            photoUrl = CarbonHelper.parseCarbonURL (photoUrl, getActivity());

                            int width = 0;

                            int height = 0;

                            if (photo.has("photo-width") && photo.has("photo-height")) {
                                width = photo.getInt("photo-width");

                                height = photo.getInt("photo-height");
                            }

                            String backgroundSize = "";

                            // List photos, and portrait photos in any layout, use contain so the
                            // whole image shows; a photo with no dimensions counts as 0x0 and is
                            // not portrait.
                            if (layout.isEmpty() || layout.equals("list") || (height > width)) {
                                backgroundSize = "background-size: contain; ";
                            }

                            String clickString = "";

                            // Grid photos open the slideshow at their own position. portraitmode
                            // is always 0 here.
                            if (layout.equals("grid")) {
                                clickString = "onclick='location.href=\"gallery://?url=" + slideshowUrl + "&portraitmode=";

                                int portraitMode = 0;

                                clickString += portraitMode + "&index=" + imageCount + "\"'";
                            }

                            String link = "#";

                            if (photo.has("link") && !photo.getString("link").isEmpty()) {
                                link = photo.getString("link");
                            }

                            html += "<div class='photogallery-item'>";

                            html += "<figure class='frame-loaded frameme'>";

                            html += "<a href='" + link + "'><div class='theframe'" + clickString + " style='" + backgroundSize + "background-image: url(" + photoUrl + "?w=" + imageWidth + "&q=75);'></div></a>";

                            html += "</figure>";

                            if (layout.isEmpty() || layout.equals("list")) {
                                if (photo.has("photo-excerpt")) {
                                    String caption = photo.getString("photo-excerpt");

                                    html += "<p class='caption'>" + caption + "</p>";
                                }

                                if (photo.has("photo-title")) {
                                    String title = photo.getString("photo-title");

                                    if (!link.equals("#")) {
                                        html += "<section class='sub-title'><h2 class='title'><a href='" + link + "'>" + title + "</a></h2></section>";
                                    } else {
                                        html += "<section class='sub-title'><h2 class='title'>" + title + "</h2></section>";
                                    }
                                }

                                if (photo.has("photo-description")) {
                                    html += "<p class='item-description'>" + photo.getString("photo-description") + "</p>";
                                }

                                // In list layouts an ad follows the photo whose count satisfies
                                // (imageCount + 1) % 3 == 0, that is photos 3, 6, 9 of the group
                                // (counts 2, 5, 8).
                                if (imageCount > 0 && (imageCount + 1) % galleryAdFrequency == 0) {
                                    html += generateHTMLForGalleryAd (imageCount);
                                }
                            }

                            html += "</div>";

                            imageCount++;
                        }

                        html += "</div>";

                        html += "</div>";
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace ();
        }

        return html;
    }

    /**
     * Builds a gallery ad whose id combines the article index and the photo count, so it is unique
     * in the document. It refreshes itself within the same command.
     */
    private String generateHTMLForGalleryAd (int galleryImageIndex)
    {
        String html = "";

        String widthHeight = "";

        String core = "";

        core = Utility.buildDFPPath ("articles", getActivity());

        widthHeight = generateDFPSizes();

        String idType = "320b";

        if (getResources ().getBoolean (R.bool.isTablet)) {
            idType = "728b";
        }

        html += "<div id='div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryImageIndex + "' style='margin-left: auto; margin-right: auto;'>";

        html += "    <script type='text/javascript'>";
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";
        html += "                var slot = googletag.defineSlot('" + core + "', " + widthHeight + ",'div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryImageIndex + "').setTargeting('pos', ['" + idType + "','galleryapp320']).addService(googletag.pubads());";
        html += "                slotIdMap[ 'div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryImageIndex + "' ] = slot;";
        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slot.setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryImageIndex + "');";
        html += "refreshSpecificPrebid( ['div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryImageIndex + "'] );";
        html += "            });";
        html += "        });";
        html += "    </script>";

        html += "</div>";

        return html;
    }

    /**
     * Fetches the gallery JSON from the starting article's host and opens GalleryWidgetFragment on
     * the first gallery's photos. A response without gallery or photo only dismisses the spinner.
     */
    private void playGallery (String url, final int portraitMode, final int index)
    {
        Uri uri = Uri.parse (initialArticleURL);

        if (uri.getHost ( ) != null) {
            String urlString = getResources ().getString (R.string.carbon_url_prefix) + uri.getHost () + url;

            final Dialog spinner = Utility.LoadingSpinner (getActivity ());

            if (spinner != null) {
                spinner.show ();
            }

            BrandedJsonObjectRequest request = new BrandedJsonObjectRequest (getActivity (), Request.Method.GET, urlString, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse (JSONObject response) {
                            if (!isAdded ()) {
                                return;
                            }

                            spinner.dismiss ();

                            try {
                                System.out.println (response);

                                if (response.has("gallery")) {
                                    JSONObject gallery = response.getJSONArray ("gallery").getJSONObject (0);

                                    if (gallery.has("photo")) {
                                        JSONArray photos = gallery.getJSONArray ("photo");

                                        ArrayList<GalleryPhoto> galleryPhotos = new ArrayList<> ();

                                        // Photos lacking photo-url are left out, but each keeps
                                        // its original index i. A photo is marked portrait only
                                        // when both dimensions exist and its width is less than
                                        // its height.
                                        for (int i = 0; i < photos.length (); i++) {
                                            JSONObject object = photos.getJSONObject (i);

                                            if (object.has("photo-url")) {
                                                String photoURL = object.getString ("photo-url");

                                                String photoExcerpt = object.has ("photo-excerpt") ? object.getString ("photo-excerpt") : "";

                                                String photoTitle = object.has ("photo-title") ? object.getString ("photo-title") : "";

                                                String photoDescription = object.has ("photo-description") ? object.getString ("photo-description") : "";

                                                boolean isLandscape = true;

                                                if (object.has ("photo-width")) {
                                                    int photoWidth = object.getInt ("photo-width");

                                                    if (object.has ("photo-height")) {
                                                        int photoHeight = object.getInt ("photo-height");

                                                        if (photoWidth < photoHeight) {
                                                            isLandscape = false;
                                                        }
                                                    }
                                                }

                                                galleryPhotos.add (new GalleryPhoto (CarbonHelper.parseCarbonURL (photoURL, getActivity ()), photoExcerpt, photoTitle, photoDescription, i, isLandscape));
                                            }
                                        }

                                        GalleryWidgetFragment galleryWidgetFragment = new GalleryWidgetFragment ();

                                        Bundle galleryFragBundle = new Bundle ();

                                        galleryFragBundle.putSerializable ("galleryPhotos", galleryPhotos);

                                        // portraitmode 1 opens the gallery in full-screen mode;
                                        // the index from the link becomes the starting page.
                                        if (portraitMode == 1) {
                                            galleryFragBundle.putBoolean ("fullScreenMode", true);
                                        }

                                        galleryFragBundle.putInt ("currentPage", index);

                                        galleryWidgetFragment.setArguments (galleryFragBundle);

                                        ((MainActivity) getActivity ()).changeFragment (galleryWidgetFragment);
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace ();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse (VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage ());

                    spinner.dismiss ();
                }
            });

            VolleySingleton.getInstance (getActivity ()).addToRequestQueue (request);
        }
    }

    private void openPano (String panoURL)
    {
        Intent intent = new Intent (getActivity(), PanoActivity.class);

        intent.putExtra ("imageURL", panoURL);

        getActivity().startActivity (intent);
    }

    /**
     * Limits votes on the device by storing the last successful vote time in shared preferences
     * under "postID-pollID". density is the number of hours between votes, and "none" or 0 means
     * no limit. Otherwise it POSTs the vote as JSON to the poll endpoint on the article's host and
     * shows the server's message.
     */
    private void voteMediaPoll (final String answerID, final String pollID, final String postID, final String density, final String articleURL)
    {
        boolean vote = true;

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

        if (sharedPreferences.contains(postID + "-" + pollID) && density != null && !density.equals ("none"))
        {
            long voteDate = sharedPreferences.getLong (postID + "-" + pollID, 0);

            long currentDate = new Date().getTime ();

            long lastDate = voteDate;

            // Both times are reduced to seconds. With density "24" and a vote three hours ago, the
            // difference is 10800 s against a delay of 86400 s, so the vote is blocked with 75600
            // / 60 = 1260 minutes left.
            lastDate = lastDate / 1000;

            currentDate = currentDate / 1000;

            long differenceInSeconds = currentDate - lastDate;

            Date lastVotedDate = new Date (voteDate);

            System.out.println ("Last vote date: " + lastVotedDate);

            System.out.println ("Density: " + density);

            System.out.println ("Time since last voted: " + differenceInSeconds);

            if (Integer.parseInt (density) != 0) {
                long delay = Integer.parseInt (density) * 3600;

                if (differenceInSeconds <= delay) {
                    vote = false;

                    long timeDiff = delay - differenceInSeconds;

                    int minutesLeft = (int)(timeDiff / 60);

                    AlertDialog alertDialog = new AlertDialog.Builder (getActivity()).create();

                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("You already voted. You may vote again in: " + minutesLeft + " minutes");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }

        if (vote) {
            final Dialog spinner = Utility.LoadingSpinner(getActivity());

            if (spinner != null) {
                spinner.show();
            }

            Map<String, String> dataMap = new HashMap<String, String>();

            dataMap.put("action", "media_poll_vote");

            dataMap.put("poll_id", pollID);

            dataMap.put("post_id", postID);

            dataMap.put("answer_id", answerID);

            Uri uri = Uri.parse(articleURL);

            if (uri.getHost() != null) {
                String voteUrl = getResources().getString(R.string.carbon_url_prefix) + uri.getHost() + mediaPollURL;

                BrandedJsonObjectRequest jsonObjectRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.POST, voteUrl, new JSONObject(dataMap),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (!isAdded()) {
                                    return;
                                }

                                if (spinner != null && spinner.isShowing()) {
                                    spinner.dismiss();
                                }

                                try {
                                    String title = "Success";

                                    String message = "";

                                    if (response.has("message")) {
                                        message = response.getString("message");
                                    }

                                    // A response with "failed" stores no timestamp, and a value of
                                    // 1 changes the title to Error. Only a response without
                                    // "failed" records the vote time and adds the vote-again hint.
                                    if (response.has("failed")) {
                                        int errorType = response.getInt("failed");

                                        if (errorType == 1) {
                                            title = "Error";
                                        }
                                    } else {
                                        if (!density.equals("none") && Integer.parseInt(density) != 0) {
                                            message += " You may vote again again in: " + Integer.parseInt(density) + " hour(s)";
                                        }

                                        SharedPreferences.Editor editor = sharedPreferences.edit();

                                        editor.putLong(postID + "-" + pollID, new Date().getTime());

                                        editor.apply();
                                    }

                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                                    alertDialog.setTitle(title);
                                    alertDialog.setMessage(message);
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("DataMap", "Error: " + error.getMessage());

                        if (!isAdded()) {
                            return;
                        }

                        if (spinner != null && spinner.isShowing()) {
                            spinner.dismiss();
                        }
                    }
                }) {
                    // Sends the body as JSON and asks that no cached response be used.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();

                        headers.put("Cache-Control", "no-cache");

                        headers.put("Content-Type", "application/json; charset=utf-8");

                        return headers;
                    }
                };

                VolleySingleton.getInstance (getActivity ()).addToRequestQueue (jsonObjectRequest);
            }
        }
    }

    /**
     * Shares the article in view, with -1 meaning the first one; nothing happens while no article
     * is loaded. The URL is cut to 97 characters for the Firebase item id, to stay within
     * Firebase's parameter length limit.
     */
    private void share ()
    {
        if (currentArticleIndex < articles.size () && articles.size () > 0) {
            if (currentArticleIndex == -1) {
                currentArticleIndex = 0;
            }

            Article article = articles.get (currentArticleIndex);

            Bundle bundle = new Bundle ();

            bundle.putString (FirebaseAnalytics.Param.CONTENT_TYPE, "article");

            bundle.putString (FirebaseAnalytics.Param.ITEM_ID, Utility.truncate (article.getUrl(), 97));

            FirebaseAnalytics.getInstance (getActivity ()).logEvent (FirebaseAnalytics.Event.SHARE, bundle);

            Intent sendIntent = new Intent ();

            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");

            String message = "Check out: " + article.getUrl();

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(sendIntent, "Share via"));
        }
    }

    /**
     * Toggles the saved state of the article in view for a valid user; other users are sent to
     * account creation. Saving updates the icon and shows the toast first, then saves to Parse. On
     * success it re-imports saved articles into Realm before syncing the icon; on failure the icon
     * is synced back from Realm.
     */
    private void saveArticle ()
    {
        if (currentArticleIndex < articles.size () && articles.size () > 0) {
            if (currentArticleIndex == -1) {
                currentArticleIndex = 0;
            }

            final Article article = articles.get (currentArticleIndex);

            final ParseUser currentUser = ParseUser.getCurrentUser();

            if (Utility.isValidUser()) {
                // check if article is already saved for this user
                if (!isArticleSaved ()) {
                    Toast.makeText(getActivity(), getString(R.string.article_saved), Toast.LENGTH_SHORT).show();

                    saveArticleButton.setImageResource (R.drawable.fave_icon_saved);

                    ParseObject object = new ParseObject("UserSavedArticle");

                    if (article.getDate() != null) {
                        object.put("date", article.getDate());
                    }

                    object.put("dateGMT", new Date (article.getDateGMT ()));

                    if (article.getTitle() != null) {
                        object.put("title", article.getTitle());
                    }

                    if (article.getUrl() != null) {
                        object.put("url", article.getUrl());
                    }

                    object.put ("articleId", article.getId ());

                    if (article.getPodContent() != null) {
                        object.put("podContent", article.getPodContent());
                    }

                    if (article.getPodHeader() != null) {
                        object.put("podHeader", article.getPodHeader());
                    }

                    if (article.getPodHeaderType() != null) {
                        object.put("podHeaderType", article.getPodHeaderType());
                    }

                    if (article.getThumbnail() != null) {
                        object.put("thumbnail", article.getThumbnail());
                    }

                    if (article.getCaption() != null) {
                        object.put("caption", article.getCaption());
                    }

                    object.put("user", currentUser);

                    if (article.getDfpAdSettings() != null) {
                        object.put("dfpAdSettings", article.getDfpAdSettings());
                    }

                    if (article.getZergnetId() != null) {
                        object.put("zergnetId", article.getZergnetId());
                    }

                    if (article.getCrossPostAttribution() != null) {
                        object.put("crossPostAttribution", article.getCrossPostAttribution());
                    }

                    if (article.getSponsors() != null) {
                        object.put("sponsors", article.getSponsors());
                    }

                    if (article.getPodFooter() != null) {
                        object.put("podFooter", article.getPodFooter());
                    }

                    if (article.getFacebookAppId() != null) {
                        object.put("facebookAppId", article.getFacebookAppId());
                    }

                    if (article.getAuthors() != null) {
                        object.put("authors", article.getAuthors());
                    }

                    object.put("disableInfiniteScroll", article.isDisableInfiniteScroll());

                    object.put("disableInArticleAdApp", article.isDisableInArticleAdApp());

                    object.saveInBackground(new SaveCallback ()
                    {
                        public void done(ParseException ex)
                        {
                            if (ex == null) {
                                if (!isAdded ()) {
                                    return;
                                }

                                SavedArticle.downloadAndImportSavedArticles (new OnSavedArticlesDownloadCompleteListener () {
                                    @Override
                                    public void onSavedArticlesDownloadComplete () {
                                        if (isAdded ()) {
                                            updateSaveArticleButton();

                                            Bundle articleBundle = new Bundle ();

                                            articleBundle.putString ("label", Utility.truncate (article.getUrl (), 97));

                                            FirebaseAnalytics.getInstance (getActivity ()).logEvent ("article_saved", articleBundle);
                                        }
                                    }
                                });
                            } else {
                                System.out.println (ex.getMessage ());

                                if (isAdded ()) {
                                    updateSaveArticleButton ();
                                }
                            }
                        }
                    });
                } else {
                    deleteArticle (article);
                }
            } else {
                AccountCreateFragment accountCreateFragment = new AccountCreateFragment ();

                ((MainActivity) getActivity()).changeFragment (accountCreateFragment);
            }
        }
    }

    /**
     * Shows the unsaved state first, then deletes every UserSavedArticle that matches this user
     * and URL, duplicates included. Saved articles are re-imported into Realm after each deletion.
     */
    private void deleteArticle (Article article)
    {
        Toast.makeText(getActivity(), getString(R.string.article_unsaved), Toast.LENGTH_SHORT).show();

        saveArticleButton.setImageResource(R.drawable.fave_icon);

        final ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("UserSavedArticle");

            query.whereEqualTo("user", currentUser);

            query.whereEqualTo("url", article.getUrl());

            query.findInBackground((objectList,ex) -> {
                if (ex == null) {
                    for (final ParseObject object : objectList) {
                        object.deleteInBackground(e -> SavedArticle.downloadAndImportSavedArticles(() ->  {

                        }));
                    }
                }
            });
        }
    }

    /**
     * Looks in Realm for a saved copy of the article in view, or of the starting URL while no
     * valid index is set.
     */
    private boolean isArticleSaved ()
    {
        String url = "";

        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size ()) {
            url = articles.get (currentArticleIndex).getUrl();
        } else {
            url = initialArticleURL;
        }

        RealmResults<SavedArticle> savedArticles = realm.where(SavedArticle.class).equalTo("url", url).findAll();

        return savedArticles.size() > 0;
    }

    /**
     * Syncs the save icon with Realm.
     */
    private void updateSaveArticleButton ()
    {
        if (isArticleSaved ()) {
            saveArticleButton.setImageResource (R.drawable.fave_icon_saved);
        } else {
            saveArticleButton.setImageResource (R.drawable.fave_icon);
        }
    }

    private boolean sweepsUserInfoChanged (JSONObject userInfo) {
        boolean changed = false;

        if (!Utility.isValidUser()) {
            changed = true;

            return changed;
        }

        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            try {
                if (userInfo.has ("name")) {
                    if (!currentUser.has ("name")) {
                        changed = true;

                        return changed;
                    } else {
                        String existingName = currentUser.getString ("name");

                        if (existingName != null && !existingName.toLowerCase ().equals (userInfo.getString ("name").toLowerCase ())) {
                            changed = true;

                            return changed;
                        }
                    }
                }

                if (userInfo.has ("email")) {
                    if (!currentUser.has ("emailAddress")) {
                        changed = true;

                        return changed;
                    } else {
                        String existingEmail = currentUser.getString ("emailAddress");

                        if (existingEmail != null && !existingEmail.toLowerCase ().equals(userInfo.getString("email").toLowerCase ())) {
                            changed = true;

                            return changed;
                        }
                    }
                }

                if (userInfo.has ("phone")) {
                    if (!currentUser.has ("phone")) {
                        changed = true;

                        return changed;
                    } else {
                        String existingPhone = currentUser.getString ("phone");

                        if (existingPhone != null && !existingPhone.toLowerCase ().equals(userInfo.getString("phone").toLowerCase ())) {
                            changed = true;

                            return changed;
                        }
                    }
                }

                if (userInfo.has ("zipcode")) {
                    if (!currentUser.has ("zip")) {
                        changed = true;

                        return changed;
                    } else {
                        String existingZip = currentUser.getString ("zip");

                        if (existingZip != null && !existingZip.toLowerCase ().equals(userInfo.getString("zipcode").toLowerCase ())) {
                            changed = true;

                            return changed;
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace ();
            }
        }

        return changed;
    }

    /**
     * Runs on the main thread, posted by the bridge. It asks before storing widget details on the
     * user: an existing valid user is updated, otherwise an anonymous user is created and filled
     * in. Either way the user is saved in the background and the data is copied to the
     * installation.
     */
    private void saveSweepsUserInfo (final JSONObject jsonObject) {
        if (!isAdded ()) {
            return;
        }

        if (jsonObject != null && sweepsUserInfoChanged (jsonObject)) {
            AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());

            builder.setMessage (getString (R.string.sweeps_user_info))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            dialog.cancel ();

                            if (Utility.isValidUser()) {
                                // update the existing user
                                ParseUser currentUser = ParseUser.getCurrentUser ();

                                if (currentUser != null) {
                                    try {
                                        if (jsonObject.has ("name")) {
                                            currentUser.put ("name", jsonObject.getString("name"));
                                        }

                                        if (jsonObject.has ("email")) {
                                            currentUser.put ("emailAddress", jsonObject.getString("email"));
                                        }

                                        if (jsonObject.has ("phone")) {
                                            currentUser.put ("phone", jsonObject.getString("phone"));
                                        }

                                        if (jsonObject.has ("zipcode")) {
                                            currentUser.put ("zip", jsonObject.getString("zipcode"));
                                        }

                                        // save the user
                                        currentUser.saveInBackground();

                                        BrandedApplication.getContext().saveUserDataToInstallation();
                                    } catch (JSONException ex) {
                                        ex.printStackTrace ();
                                    }
                                }
                            } else {
                                // create a user
                                ParseAnonymousUtils.logIn(new LogInCallback ()
                                {
                                    @Override
                                    public void done(ParseUser user, ParseException ex)
                                    {
                                        if (user != null) {
                                            try {
                                                if (jsonObject.has ("name")) {
                                                    user.put ("name", jsonObject.getString("name"));
                                                }

                                                if (jsonObject.has ("email")) {
                                                    user.put ("emailAddress", jsonObject.getString("email"));
                                                }

                                                if (jsonObject.has ("phone")) {
                                                    user.put ("phone", jsonObject.getString("phone"));
                                                }

                                                if (jsonObject.has ("zipcode")) {
                                                    user.put ("zip", jsonObject.getString("zipcode"));
                                                }

                                                // save the user
                                                user.saveInBackground();

                                                BrandedApplication.getContext().saveUserDataToInstallation();
                                            } catch (JSONException ex1) {
                                                ex1.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            // user clicked No

                            dialog.cancel ();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * The cached layout is detached from its old container here, because a view can have only one
     * parent and onCreateView returns the same view again. Note that removeAllViews empties the
     * whole container.
     */
    @Override
    public void onDestroyView ()
    {
        if (parentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) parentView.getParent();

            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }

        super.onDestroyView ();

        if (webView != null) {
            webView.onPause ();
        }

        System.gc ();
    }

    @Override
    public void onDestroy() {
        // Drops the cached layout and closes the Realm opened in onAttach. Nothing here may touch
        // realm after this point.
        super.onDestroy();

        if (parentView != null) {
            parentView = null;
        }

        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally empty: no instance state is saved
    }

    /**
     * Leaves fullscreen video when the fragment stops, so its container is not left attached to
     * the layout.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (mCustomView != null && mWebChromeClient != null)
        {
            mWebChromeClient.onHideCustomView();
        }
    }
}
