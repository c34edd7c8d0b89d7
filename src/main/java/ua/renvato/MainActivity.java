/*
 * Drives the main screen of a news client: a header with a sub menu, a content area holding a news
 * list, a side menu that slides in from the right, and a stack of full-screen overlays pushed on
 * top for news, tables, matches and TV. onCreate measures the screen, binds the views, starts a
 * background download of the side menu feed and builds the ObjectAnimators that move the menus and
 * overlays. Boolean flags set by animator listeners block new toggles while a slide runs. GetData
 * parses the feed off the main thread and hands its item nodes to createSideMenu. A configuration
 * change reruns screenDimension and resizeUI, and flings open or close the side menu while Back
 * pops overlays before finishing.
 */
package ua.renvato;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements View.OnTouchListener, but its onTouch never consumes anything; gestures are read
 * through the GestureDetector fed by dispatchTouchEvent and the root layout's own listener.
 */
public class MainActivity extends Activity implements View.OnTouchListener{

	/**
	 * Id that onCreateDialog turns into a date picker; any other id yields no dialog.
	 */
	static final int DATE_PICKER_ID = 1111;
	
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
	
	private LinearLayout sideMenuLayoutWrap;
	
	/**
	 * Moves only along x: it sits at screenWidth while hidden and at screenWidth - sideMenuShift
	 * while open.
	 */
	private FrameLayout sideMenuLayout;
	private FrameLayout headerLayout;
	private RelativeLayout  headerLayoutWrap;
	/**
	 * Its open state is a downward shift of subMenuCloseHeight pixels, kept as topMargin once a
	 * slide ends.
	 */
	private FrameLayout subMenuLayout;
    private RelativeLayout subMenuLayoutWrap;
    private FrameLayout contentLayout;
    private RelativeLayout contentLayoutWrap;
    
    private LinearLayout mainLayoutWrap;
    
	private FrameLayout rootLayout;
	
	/**
	 * Slides left by sideMenuShift while the side menu is open, so the menu appears to push the
	 * content aside.
	 */
	private RelativeLayout mainLayout;
    private LinearLayout sideMenuLogoLayout;
    
    private ImageButton btn_left;
    private ImageButton btn_right;

    private ImageButton btn_submenu_matchi;
    private ImageButton btn_submenu_tv;
    private ImageButton btn_submenu_news;

    private RelativeLayout  headerTitle;

    
	
	private ExpandableListView listView;
	
	 /*
	 * Текущий статус меню 
	 * true - Меню открыто
	 * false - Меню закрыто
	 * */
	private Boolean sideMenuStat=false;
	
	 /*
	 * Статус анимации бокового меню 
	 * true - Анимация проыгрывается
	 * false - Анимация не воспроизводится
	 * */
	private Boolean animSideMenuStat=false;
	
	 /*
	 * Текущий статус данных под меню 
	 * true - Меню открыто
	 * false - Меню закрыто
	 * */
	private Boolean subMenuStat=false;

	 /*
	 * Статус анимации подменю 
	 * true - Анимация проыгрывается
	 * false - Анимация не воспроизводится
	 * */
	private Boolean animSubMenuStat=false;
	
	
	/**
	 * True from the start of an overlay slide-in until its end listener clears it; addNewLayout
	 * drops any call made while it is set.
	 */
	private Boolean animShowProccess=false;
	
	
	

    /**
     * Display size in pixels, refreshed by screenDimension; addNewLayout appends both values to
     * each overlay URL and the slide animations use the width.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Duration in milliseconds given to the animators built in onCreate.
     */
    public int animSpeen=300;

    /**
     * Width of the side menu and the distance the content and overlays move left when it opens.
     */
    public int sideMenuShift=0;

    private GestureDetector gesturedetector = null;


    /* Url данных*/
    private String url_side_menu = "http://news-portal.example/hnd/Android/Menu.ashx";

    private String url_match_center = "http://news-portal.example/hnd/Android/FootballMatches.ashx";

    private String url_tv = "http://news-portal.example/hnd/Android/TV.ashx";

    private String url_news_all = "http://news-portal.example/hnd/Android/News.ashx";


    Typeface typeface;
    Typeface typeface_reg;

    /**
     * Overlay stack in push order; the last entry is the top frame that Back removes. Each frame
     * holds at most one content view as its first child.
     */
    public ArrayList<FrameLayout> layout = new ArrayList<FrameLayout>();
    public FrameLayout tmpFrameLayout;

    /**
     * Both are read from R.dimen.height_menu in onCreate, so they hold the same pixel value.
     */
    int subMenuOpenHeight=0;
    int subMenuCloseHeight=0;
    /**
     * Insets subtracted from sideMenuShift to place the list's group indicator near the menu's
     * right edge.
     */
    int indicatorStartInset=0;
    int indicatorEndInset=0;

    public String tmpType;
	
	/**
	 * Created in onCreate with the sizes of that moment and rebuilt or reset by resizeUI after the
	 * size changes.
	 */
	private ObjectAnimator mainLayoutShow, mainLayoutHide;
	private ObjectAnimator sideMenuLayoutShow, sideMenuLayoutHide;
	private ObjectAnimator subMenuLayoutShow, subMenuLayoutHide;

    private ObjectAnimator holderLayoutPreShow, holderLayoutPreHide;
    private ObjectAnimator animShow, animHide;

    TranslateAnimation slideInAnim, slideOutAnim;
    TranslateAnimation hideMainAnim, zeroMainAnim, showMainAnim;
    TranslateAnimation showSideMenuAnim, zeroSideMenuAnim, hideSideMenuAnim;

    public RelativeLayout preloader;

    /**
     * Date the picker dialog opens on: today from onCreate, replaced by any date the user sets.
     * month is zero-based as in Calendar.
     */
    private int year;
    private int month;
    private int day;

    
	/**
	 * Reads the display size in pixels and derives sideMenuShift as 85% of the width, truncated: a
	 * 1080 px wide screen gives 918. It must run before anything that builds sizes or animators,
	 * as onCreate and onConfigurationChanged do.
	 */
	public void screenDimension(){
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        sideMenuShift = (int)(screenWidth*0.85);
	}

    /**
     * Only writes the text to standard output; no view is touched.
     */
    public static void addToRoot(String txt){
        System.out.println(txt);
    }

    /**
     * The size is measured again first, because resizeUI reads screenWidth and sideMenuShift.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenDimension();
        resizeUI();
    }

    /**
     * Re-places the side menu and content for the new width while keeping the menu's open or
     * closed state, then resizes the menu, resets the list indicator, rebuilds the animators and
     * passes the new size to the overlays. Open puts the menu's left edge at screenWidth -
     * sideMenuShift and the content at -sideMenuShift; closed parks the menu just past the right
     * edge.
     */
    public void resizeUI(){
        if(sideMenuStat){
            sideMenuLayout.setX(screenWidth-sideMenuShift);
            mainLayout.setX(-sideMenuShift);
        }else{
            sideMenuLayout.setX(screenWidth);
            mainLayout.setX(0f);
        }

        // The menu is exactly sideMenuShift wide, so when open its right edge meets the screen
        // edge at screenWidth.
        ViewGroup.LayoutParams smlp = sideMenuLayout.getLayoutParams();
        smlp.width = sideMenuShift;
        sideMenuLayout.setLayoutParams(smlp);

        // The group indicator sits near the right edge of the menu. The insets are taken away from
        // its width, so the bounds change with sideMenuShift.
        // The list is there only once the menu feed has loaded.
        if(listView != null) listView.setIndicatorBounds(sideMenuShift - indicatorStartInset, sideMenuShift - indicatorEndInset);

        // The animators get new values here because ObjectAnimator.ofFloat copies sideMenuShift and
        // screenWidth as numbers, and those change when the screen rotates. The side menu ones
        // keep their listeners, which set animSideMenuStat.
        mainLayoutHide = ObjectAnimator.ofFloat(mainLayout, "x", 0, -sideMenuShift);
        mainLayoutShow = ObjectAnimator.ofFloat(mainLayout, "x", -sideMenuShift, 0);

        // For a 1920 px wide landscape screen sideMenuShift becomes 1632, so the menu now slides
        // between x 1920 and x 288.
        sideMenuLayoutHide.setFloatValues(screenWidth-sideMenuShift,screenWidth);
        sideMenuLayoutShow.setFloatValues(screenWidth,screenWidth-sideMenuShift);

        holderLayoutPreShow = ObjectAnimator.ofFloat(null,"x", 0,-sideMenuShift);
        holderLayoutPreHide = ObjectAnimator.ofFloat(null,"x", -sideMenuShift,0);

        animShow = ObjectAnimator.ofFloat(null,"x", -screenWidth,0);
        // addNewLayout removes all listeners from animShow before each push and adds its own,
        // which also clears animShowProccess.
        animShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                animShowProccess = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        animHide = ObjectAnimator.ofFloat(null,"x", 0,-screenWidth);

        update(screenWidth, screenHeight);

        // These sub menu animators replace the ones built in onCreate, so their listeners both
        // place the sub menu and set animSubMenuStat.
        subMenuLayoutHide = ObjectAnimator.ofFloat(subMenuLayout,"y", 0,subMenuCloseHeight);
        subMenuLayoutHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSubMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSubMenuStat = false;
                // The layout goes back to y 0 and the offset moves into topMargin, so the sub menu
                // stays pushed down by subMenuCloseHeight as a layout position instead of an
                // animated one.
                subMenuLayout.setY(0);
                RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) subMenuLayout.getLayoutParams();
                lp.topMargin = subMenuCloseHeight;
                subMenuLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // Moves the sub menu from the shifted position back up and clears topMargin at the end,
        // undoing what subMenuLayoutHide's end listener set.
        subMenuLayoutShow = ObjectAnimator.ofFloat(subMenuLayout,"y", subMenuOpenHeight,0);
        subMenuLayoutShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSubMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSubMenuStat = false;
                RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) subMenuLayout.getLayoutParams();
                lp.topMargin = 0;
                subMenuLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

   /**
    * Builds the side menu from the feed's item nodes: each item becomes one group, and each sub
    * element under it becomes a child entry holding the item's name plus the sub's name, type and
    * url. A null or empty list, or an exception part-way, still yields an adapter with the groups
    * gathered so far. It adds a view, so it has to run on the main thread, as GetData's
    * onPostExecute does.
    */
   public  void createSideMenu(NodeList nodeList){

       listView = new ExpandableListView(this);
       listView.setGroupIndicator(this.getResources().getDrawable(R.drawable.indicator));
       listView.setIndicatorBounds(sideMenuShift-indicatorStartInset, sideMenuShift-indicatorEndInset);
       listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

       ArrayList<ArrayList<ArrayAsoc>> groups  = new ArrayList<ArrayList<ArrayAsoc>> ();
       ArrayList<ArrayAsoc> child;


       try {

           if (nodeList != null && nodeList.getLength() > 0) {

               for (int i = 0; i < nodeList.getLength(); i++) {
                   Element entry = (Element) nodeList.item(i);
                   String root = entry.getAttribute("name");


                   // getElementsByTagName searches all descendants, so sub elements at any depth
                   // under this item are collected.
                   NodeList nodeList_sub = entry.getElementsByTagName("sub");
                   child = new ArrayList<ArrayAsoc>();

                   for (int j = 0; j < nodeList_sub.getLength(); j++) {
                       Element entry_sub = (Element) nodeList_sub.item(j);

                       child.add(new ArrayAsoc(root,entry_sub.getAttribute("name"),entry_sub.getAttribute("type"),entry_sub.getAttribute("url")));
                   }

                   groups.add(child);

               }
           }

       } catch (Exception e) {
           e.printStackTrace();
       }

       ExpListAdapter adapter = new ExpListAdapter(getApplicationContext(), groups, this);

       listView.setAdapter(adapter);
       // onCreate is the only place that starts GetData, so one list is added per activity
       // instance when the feed loads.
       sideMenuLayoutWrap.addView(listView);


   }

    /**
     * The steps run in an order later ones rely on: screenDimension before anything that reads
     * sizes, view lookups before positioning, and the animators before the gesture detector that
     * can start them. The side menu feed loads in the background while the main news list is added
     * at once by loadGlobalNews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        screenDimension();

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker("UA-00000000-1");

        // Queued analytics hits go out every 30 seconds; the sub menu buttons also force an
        // immediate dispatch after their event.
        GAServiceManager.getInstance().setDispatchPeriod(30);

        mGaTracker.sendView("/MainActivity");


        typeface = Typeface.createFromAsset(getAssets(),"fonts/roboto_light.ttf");
        typeface_reg = Typeface.createFromAsset(getAssets(),"fonts/roboto_regular.ttf");

        // getDimension returns pixels for the current density; the casts drop any fraction.
        subMenuOpenHeight = (int)getResources().getDimension(R.dimen.height_menu);
        subMenuCloseHeight = (int)getResources().getDimension(R.dimen.height_menu);
        indicatorStartInset = (int)getResources().getDimension(R.dimen.dimen48px);
        indicatorEndInset = (int)getResources().getDimension(R.dimen.dimen10px);

        rootLayout = (FrameLayout)findViewById(R.id.rootLayout);

        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
        mainLayoutWrap = (LinearLayout)findViewById(R.id.mainLayoutWrap);

        sideMenuLayout = (FrameLayout)findViewById(R.id.sideMenuLayout);
        sideMenuLayoutWrap = (LinearLayout)findViewById(R.id.sideMenuLayoutWrap);

        headerLayout = (FrameLayout)findViewById(R.id.headerLayout);
        headerLayoutWrap = (RelativeLayout)findViewById(R.id.headerLayoutWrap);

        subMenuLayout = (FrameLayout)findViewById(R.id.subMenuLayout);
        subMenuLayoutWrap = (RelativeLayout)findViewById(R.id.subMenuLayoutWrap);

        contentLayout = (FrameLayout)findViewById(R.id.contentLayout);
        contentLayoutWrap = (RelativeLayout)findViewById(R.id.contentLayoutWrap);

        sideMenuLogoLayout = (LinearLayout)findViewById(R.id.sideMenuLogoLayout);

        btn_left = (ImageButton)findViewById(R.id.btn_left);
        btn_right = (ImageButton)findViewById(R.id.btn_right);

        headerTitle = (RelativeLayout)findViewById(R.id.headerTitle);

        btn_submenu_news = (ImageButton)findViewById(R.id.btn_submenu_news);
        btn_submenu_matchi = (ImageButton)findViewById(R.id.btn_submenu_matchi);
        btn_submenu_tv = (ImageButton)findViewById(R.id.btn_submenu_tv);

        preloader = (RelativeLayout)findViewById(R.id.preloader);

        // The side menu starts just past the right edge, hidden until sideMenuLayoutShow slides it
        // in.
        sideMenuLayout.setY(0);
        sideMenuLayout.setX(screenWidth);

        subMenuLayout.setY(-5f);

        // Without an active network the feed is not requested and the side menu stays empty; the
        // main news list is still created further down.
        if(isNetworkConnected()) {
            GetData getdata = new GetData();
            getdata.execute(url_side_menu);
        }else{

            Toast.makeText(getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
        }

        // Returns to the main news and closes the side menu; the close does nothing if the menu is
        // already closed or still sliding.
        sideMenuLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGlobalNews();
                controlSideMenuClose();
            }
        });

        // btn_left toggles the sub menu and btn_right the side menu; each toggle ignores taps
        // while its own slide runs.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSubMenu();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSideMenu();
            }
        });

        btn_submenu_news.setClickable(true);
        btn_submenu_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGlobalNews();
                controlSubMenu();

                mGaTracker.sendEvent("Action Event", "Action Type", "global_news", 0L);
                GAServiceManager.getInstance().dispatch();

            }
        });

        // The match centre and TV buttons push an overlay and then toggle the sub menu; the push
        // is dropped if an overlay is still sliding in, but the toggle still happens.
        btn_submenu_matchi.setClickable(true);
        btn_submenu_matchi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewLayout("match_center",url_match_center);
                controlSubMenu();

                mGaTracker.sendEvent("Action Event", "Action Type", "match_center", 0L);
                GAServiceManager.getInstance().dispatch();
            }
        });

        btn_submenu_tv.setClickable(true);
        btn_submenu_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewLayout("tv",url_tv);
                controlSubMenu();

                mGaTracker.sendEvent("Action Event", "Action Type", "tv", 0L);
                GAServiceManager.getInstance().dispatch();
            }
        });

        mainLayoutHide = ObjectAnimator.ofFloat(mainLayout, "x", 0, -sideMenuShift);
        mainLayoutHide.setDuration(animSpeen);
        mainLayoutShow = ObjectAnimator.ofFloat(mainLayout, "x", -sideMenuShift, 0);
        mainLayoutShow.setDuration(animSpeen);

        sideMenuLayoutHide = ObjectAnimator.ofFloat(sideMenuLayout,"x", screenWidth-sideMenuShift,screenWidth);
        sideMenuLayoutHide.setDuration(animSpeen);
        sideMenuLayoutShow = ObjectAnimator.ofFloat(sideMenuLayout,"x", screenWidth,screenWidth-sideMenuShift);
        sideMenuLayoutShow.setDuration(animSpeen);

        subMenuLayoutHide = ObjectAnimator.ofFloat(subMenuLayout,"y", 0,subMenuCloseHeight);
        subMenuLayoutHide.setDuration(animSpeen);
        // Each sub menu animator ends up with two listeners: this one places the layout, and the
        // one added further down sets animSubMenuStat.
        subMenuLayoutHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                subMenuLayout.setY(0);
                android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) subMenuLayout.getLayoutParams();
                lp.topMargin = subMenuCloseHeight;
                subMenuLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        subMenuLayoutShow = ObjectAnimator.ofFloat(subMenuLayout,"y", subMenuCloseHeight,0);
        subMenuLayoutShow.setDuration(animSpeen);
        subMenuLayoutShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                    android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) subMenuLayout.getLayoutParams();
                    lp.topMargin = 0;
                    subMenuLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        holderLayoutPreShow = ObjectAnimator.ofFloat(null,"x", 0,-sideMenuShift);
        holderLayoutPreShow.setDuration(animSpeen);
        holderLayoutPreHide = ObjectAnimator.ofFloat(null,"x", -sideMenuShift,0);
        holderLayoutPreHide.setDuration(animSpeen);

        // animShow and animHide get their targets later, from addNewLayout and removeLastLayout.
        // Starting at -screenWidth makes a new overlay slide in from the left.
        animShow = ObjectAnimator.ofFloat(null,"x", -screenWidth,0);
        animShow.setDuration(animSpeen);
        animHide = ObjectAnimator.ofFloat(null,"x", 0,-screenWidth);
        animHide.setDuration(animSpeen);

        // animSideMenuStat is set in onAnimationStart, which runs inside start(), so the toggles
        // see it at once and ignore taps until the slide ends.
        sideMenuLayoutHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSideMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSideMenuStat = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        sideMenuLayoutShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSideMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSideMenuStat = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        subMenuLayoutHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSubMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSubMenuStat = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        subMenuLayoutShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animSubMenuStat = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSubMenuStat = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // The same detector also gets every event through dispatchTouchEvent. Returning true here
        // keeps the root layout as the target of the touches that reach it, so the detector sees
        // the full down-to-up sequence a fling needs.
        gesturedetector = new GestureDetector(new MyGestureListener());
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gesturedetector.onTouchEvent(event);
                return true;
            }
        });

        loadGlobalNews();


        // Seeds the date picker with today; Calendar months run from 0 to 11.
        Calendar cl = Calendar.getInstance();
        year  =  cl.get(Calendar.YEAR);
        month =  cl.get(Calendar.MONTH);
        day   =  cl.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Replaces the content with a news list for the given URL and puts a text title in the header
     * instead of the logo. Unlike loadGlobalNews it leaves the overlay stack as it is. The list
     * gets id 1280 so the next clear() can find and remove it.
     */
    public void addNews(String title, String url){
        clear();

        System.out.println("ADD NEWS LIST");

        TextView tt = new TextView(this);
        tt.setText(title);
        tt.setTypeface(typeface_reg);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dimen48px));
        tt.setTextColor(getResources().getColor(R.color.color188a19));
        headerTitle.addView(tt);


        ScrollView mainNewsLayout = new NewsList(this,url);
        mainNewsLayout.setId(1280);
        contentLayoutWrap.addView( mainNewsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Resets to the home state: clears the header and content, shows the logo, drops every overlay
     * without animation and puts the main news list in the content area under id 1280.
     */
    public void loadGlobalNews(){
        clear();
        addLogo();
        removeAllLayout();
        ScrollView mainNewsLayout = new MainNewsList(this,url_news_all);
        mainNewsLayout.setId(1280);
        contentLayoutWrap.addView( mainNewsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subMenuLayout.invalidate();
    }

    private void moveToBack(View myCurrentView) {

        ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
        int index = myViewGroup.indexOfChild(myCurrentView);
        for (int i = 0; i < index; i++) {
            myViewGroup.getChildAt(i).bringToFront();
        }
    }

    /**
     * Forwards a new screen size to the overlays in stack order; resizeUI calls it after the
     * animators are rebuilt.
     */
    public void update(int _w, int _h){
        FrameLayout tmp;
        String className;

        for(int i=0;i<layout.size();i++){
            tmp = layout.get(i);
            // The type is picked from the simple class name of the first child. Only NewsItem,
            // TableItem and MatchOnlineItem get the new size; other overlays, and empty frames of
            // an unknown type, are left as they are.
            if(tmp.getChildCount() == 0) continue;
            className = tmp.getChildAt(0).getClass().getSimpleName();

            System.out.println("Try Update: "+className);

            if(className.equals("NewsItem")){
                ((NewsItem)tmp.getChildAt(0)).update(_w,_h);
            }

            if(className.equals("TableItem")){
                ((TableItem)tmp.getChildAt(0)).update(_w,_h);
            }

            if(className.equals("MatchOnlineItem")){
                ((MatchOnlineItem)tmp.getChildAt(0)).update(_w,_h);
            }

        }

   }

    /**
     * Back pops the top overlay with its slide-out, and finishes the activity only when no overlay
     * is left. An open side or sub menu is not closed first.
     */
    @Override
    public void onBackPressed() {
        int size = layout.size();

        if(size > 0){
            removeLastLayout();
        }else{
            finish();
        }

    }

    /**
     * Pushes an overlay: wraps the view for the given type in a FrameLayout, adds it to rootLayout
     * above everything, records it in layout and slides it in with animShow. A call made while a
     * slide-in runs is dropped whole, and an unknown type still pushes an empty frame.
     */
    public void addNewLayout(String type, String url){

        if(!animShowProccess) {
            animShowProccess = true;

            System.out.println("addNewLayout type:" + type + " url:" + url);

            FrameLayout c = new FrameLayout(this);
            String s;

            // The screen size goes into the query string: a URL ending in ?id=5 gets
            // &device_width=1080&device_height=1920 added, while one without a query gets
            // ?device_width=1080&device_height=1920.
            if (url.contains("?")) {
                s = url + "&device_width=" + screenWidth + "&device_height=" + screenHeight;
            } else {
                s = url + "?device_width=" + screenWidth + "&device_height=" + screenHeight;
            }

            // The two calendar types are built without the URL.
            if(type.equals("tvCalendar")){
                TvCalendar n = new TvCalendar(this);
                c.addView(n,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }else if(type.equals("tv")){
                TvItem n = new TvItem(this,s);
                c.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }else if (type.equals("news")) {
                NewsItem n = new NewsItem(this,s);
                c.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("table")) {
                TableItem n = new TableItem(this,s);
                c.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match")) {
                MatchItem n = new MatchItem(this,s);
                c.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match_report")) {
                MatchReportItem n = new MatchReportItem(this,s);
                c.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match_online")) {
                MatchOnlineItem n = new MatchOnlineItem(this, s);
                c.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match_stat")) {
                MatchStatItem n = new MatchStatItem(this, s);
                c.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match_center")) {
                MatchCenter n = new MatchCenter(this, s);
                c.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (type.equals("match_center_calendar")) {
                MatchCenterCalendar n = new MatchCenterCalendar(this);
                c.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }else if (type.equals("match_calendar")) {
                MatchCalendar n = new MatchCalendar(this, s);
                c.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }


            rootLayout.addView(c, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.add(c);
            c.setX(0);
            c.setY(0);
            // The one shared animShow is pointed at the new frame and moves its x from
            // -screenWidth to 0.
            animShow.setTarget(c);
            // Clearing the listeners first keeps repeated pushes from piling up listeners on the
            // shared animator.
            animShow.removeAllListeners();
            animShow.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animShowProccess = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animShow.start();

        }
    }

    /**
     * Pops the top overlay and slides it out to x -screenWidth through the shared animHide; an
     * empty stack does nothing. The popped frame is also kept in tmpFrameLayout.
     */
    public void removeLastLayout(){
        int size = layout.size()-1;

        if(size>=0) {
            tmpFrameLayout = layout.get(size);
            // The entry leaves the list at once, but the view leaves rootLayout only when the
            // slide-out ends, or when a second call retargets animHide and so cancels it. Each
            // listener keeps its own overlay for that.
            final FrameLayout removed = tmpFrameLayout;
            layout.remove(size);

            animHide.setTarget(tmpFrameLayout);
            animHide.removeAllListeners();
            animHide.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    rootLayout.removeView(removed);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animHide.start();
        }
    }

    /**
     * Drops every overlay from rootLayout without animation and empties the stack. An overlay
     * already popped by removeLastLayout is not in layout any more, so its own end listener
     * removes it.
     */
    public void removeAllLayout(){
        int s = layout.size();
        FrameLayout tmp;

        for(int i=0;i<s;i++){
            tmp = layout.get(i);
            rootLayout.removeView(tmp);
        }
        layout.clear();
    }

    /**
     * Empties the header title and removes the content view with id 1280, the id that addNews and
     * loadGlobalNews give their list; other children of contentLayoutWrap stay.
     */
    public void clear(){
        headerTitle.removeAllViews();

        int x = contentLayoutWrap.getChildCount();
        if(x>0){
            View tmp = contentLayoutWrap.findViewById(1280);
            contentLayoutWrap.removeView(tmp);
        }
    }

    /**
     * Replaces whatever is in the header title with the logo image.
     */
    public void addLogo(){
        headerTitle.removeAllViews();

        ImageView image_logo = new ImageView(this);
        image_logo.setImageResource(R.drawable.toolbar_logo);
        headerTitle.addView(image_logo);
    }
	
	/**
	 * Restarts animShow on whichever overlay addNewLayout last aimed it at.
	 */
	public void holderLayoutShow(){
		animShow.start();
		System.out.println("ANIM SHOW");
	}
	
	/**
	 * Restarts animHide on whichever overlay removeLastLayout last aimed it at.
	 */
	public void holderLayoutHide(){
		animHide.start();
		System.out.println("ANIM HIDE");
	}
	
	/**
	 * Toggles the side menu unless a side menu slide runs; the open and close methods check the
	 * same flag again, so direct calls from the logo and from flings are guarded too.
	 */
	private void controlSideMenu(){

        if(!animSideMenuStat){
		  if(sideMenuStat){
              controlSideMenuClose();
          } else{
              controlSideMenuOpen();
		}
        }
	
	}

	/**
	 * Opens the side menu only when it is closed and idle: it closes an open, idle sub menu first,
	 * shifts each overlay left by sideMenuShift together with the content, and slides the menu in.
	 * sideMenuStat flips before the slides start, so it always holds the target state.
	 */
	public void controlSideMenuOpen(){

        if(!animSideMenuStat && !sideMenuStat){

            // The sub menu is closed only when it is not mid-slide; otherwise it is left as it is.
            if(!animSubMenuStat && subMenuStat){

                btn_left.setImageResource(R.drawable.ico_submenu_close);
                subMenuStat = false;
                subMenuLayoutShow.start();

            }

            FrameLayout tmp;
            ObjectAnimator at;
            for(int i=0;i<layout.size();i++){

                tmp = layout.get(i);

                // Each overlay needs its own animator because each has its own target. With no
                // setDuration they use the ValueAnimator default of 300 ms, the same as animSpeen.
                at = ObjectAnimator.ofFloat(null,"x", 0,-sideMenuShift);
                at.setTarget(tmp);
                at.start();
            }

            sideMenuStat=true;
            mainLayoutHide.start();
            sideMenuLayoutShow.start();
            System.out.println("# SHOW");
        }

	}

    /**
     * Closes the side menu only when it is open and idle: overlays and content slide back to x 0
     * and the menu to just past the right edge. The sub menu is left as it is.
     */
    public void controlSideMenuClose(){

        if(!animSideMenuStat && sideMenuStat){

            FrameLayout tmp;
            ObjectAnimator at;
            for(int i=0;i<layout.size();i++){

                tmp = layout.get(i);
                at = ObjectAnimator.ofFloat(null,"x", -sideMenuShift,0);
                at.setTarget(tmp);
                at.start();
            }

            sideMenuStat=false;
            mainLayoutShow.start();
            sideMenuLayoutHide.start();
            System.out.println("# HIDE");

        }

    }

	
	/**
	 * Toggles the sub menu when no sub menu slide runs. Opening sets subMenuStat, shows the open
	 * icon and runs subMenuLayoutHide, which pushes the layout down by subMenuCloseHeight; closing
	 * runs subMenuLayoutShow and restores the close icon.
	 */
	public void controlSubMenu(){

        if(!animSubMenuStat) {

            if (subMenuStat) {
                btn_left.setImageResource(R.drawable.ico_submenu_close);

                subMenuStat = false;
                subMenuLayoutShow.start();
                System.out.println("# SUB HIDE");
            } else {
                btn_left.setImageResource(R.drawable.ico_submenu_open);

                subMenuStat = true;
                subMenuLayoutHide.start();
                System.out.println("# SUB SHOW");
            }

        }

    }
	  /**
	   * Each touch goes to the views first and then to the gesture detector, so a fling over any
	   * child, such as a list, still opens or closes the side menu. The value returned is the
	   * detector's, not the views'.
	   */
	  @Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {
	    super.dispatchTouchEvent(ev);
	    return gesturedetector.onTouchEvent(ev);
	  }


	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	    /**
	     * Thresholds in raw pixels and pixels per second, not scaled for density.
	     */
	    private static final int SWIPE_MIN_DISTANCE = 200;
	    private static final int SWIPE_MAX_OFF_PATH = 400;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;


	    /**
	     * A horizontal fling needs at least 200 px of horizontal travel, less than 400 px of
	     * vertical drift and at least 100 px/s of horizontal speed. From x 700 to x 300 with 50 px
	     * of drift and velocityX -900, dX is -400, so the side menu opens; the same fling to the
	     * right closes it.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2,
	               float velocityX, float velocityY) {
	      boolean result = false;
	      float dX = e2.getX() - e1.getX();
	      float dY = e1.getY() - e2.getY();
	      if(Math.abs(dY) < SWIPE_MAX_OFF_PATH &&
	         Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY &&
	         Math.abs(dX) >= SWIPE_MIN_DISTANCE ) {

	        if (dX > 0){
                controlSideMenuClose();
	        } else {
                controlSideMenuOpen();
	        }

	        result = true;
	      }
	      else if(Math.abs(dX) < SWIPE_MAX_OFF_PATH &&
	    		  Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY &&
	    		  Math.abs(dY) >= SWIPE_MIN_DISTANCE){
	        // vertical swipes are consumed without action
	        result = true;
	      }
	      return result;
	    }
  }

	/**
	 * Always returns false, leaving the event to the next handler.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * For DATE_PICKER_ID returns a date picker opened on the stored year, month and day; any other
	 * id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id){
		
			case DATE_PICKER_ID:
				dialog =  new DatePickerDialog(this, pickerListener, year, month, day);
				break;
		
		}
		
		return dialog;
		
	}

    /**
     * Stores the chosen date in the activity fields; nothing else changes here.
     */
    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

        // called when a date is set in the dialog
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year  = selectedYear;
            month = selectedMonth;
            day   = selectedDay;

        }
    };

    /**
     * Downloads an XML feed off the main thread and returns, wrapped in AsyncTaskResult, either
     * every item element below the root or the exception that stopped it; onPostExecute then runs
     * on the main thread.
     */
    public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {

        @Override
        protected AsyncTaskResult<NodeList> doInBackground(String... params) {
            NodeList nodeList = null;
            HttpURLConnection conn = null;
            try{

                URL url = new URL(params[0]);
                conn = (HttpURLConnection)url.openConnection();

                // A status other than 200 is not treated as an error: the result carries a null
                // list, and createSideMenu then builds an empty menu.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream is = conn.getInputStream();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Entity references stay as reference nodes instead of being replaced by their
                    // text in the parsed tree.
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document document = db.parse(is);
                    Element element = document.getDocumentElement();
                    nodeList = element.getElementsByTagName("item");

                }
            }catch (Exception e){

                return new AsyncTaskResult<NodeList>(e);
            } finally {
                // The connection closes whether parsing succeeded or threw.
                if (conn != null) conn.disconnect();
            }

            return new AsyncTaskResult<NodeList>(nodeList);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<NodeList> nodeList)
        {
            // A cancelled task builds no menu, but a failed one shows the toast even when
            // cancelled.
            if (nodeList.getError() == null && !isCancelled()) {
                createSideMenu(nodeList.getResult());
            } else if (nodeList.getError() != null) {
                Toast.makeText(getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /** Shows a short toast from any thread, as the download tasks need from doInBackground. */
    public void showToast(final int resId){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scales by densityDpi / 160, the baseline density: at 320 dpi, 10 dp gives 20 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * True whenever the system reports an active network, without checking that it is connected;
     * false when there is none.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();


        if (ni == null) {

            return false;
        } else

            return true;
    }

}//OVERALL CLASS END
