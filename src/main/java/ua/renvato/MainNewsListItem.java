/*
 * A card view for one news item: an optional image above a date line and a title of at most three
 * lines, on a drop-shadow background. The constructors create the child views. init, which styles
 * the views and adds them, runs only on the first global layout pass, and its listener then
 * removes itself. setK stores the image's height-to-width ratio; update and onConfigurationChanged
 * use it to set the image height from the card width. The link given to setUrl is kept for the
 * click handler that the list installs.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MainNewsListItem extends LinearLayout {

	private TableRow tableRow;
	private LinearLayout rowWrap;
	private LinearLayout textWrap;
	private LinearLayout imageHolder;
	private ImageView myImage;
	private TextView date;
	private TextView text;
	private Context c;
	Typeface typeface;
	Typeface typeface_reg;
	/**
	 * The pattern gives the day, the full Russian month name, the year and 24-hour time; setDate
	 * sets the zone to UTC.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm", new Locale("ru"));
	private String url;
	/**
	 * Defaults to true, and the one-argument constructor keeps that default.
	 */
	private Boolean withImage = true;
	/**
	 * Height divided by width, set by setK; 0 means no ratio yet, and update then leaves the image
	 * height alone.
	 */
	private Float k = 0.0f;
	private Float w = 0.0f;
	private Float h = 0.0f;
	public LinearLayout l;
	
	int d32 = (int) this.getResources().getDimension(R.dimen.dimen32px);
	int px34 = (int) this.getResources().getDimension(R.dimen.dimen34px);
	int px12 = (int) this.getResources().getDimension(R.dimen.dimen12px);
	int px10 = (int) this.getResources().getDimension(R.dimen.dimen10px);
	int px36 = (int) this.getResources().getDimension(R.dimen.dimen36px);
	int px27 = (int) this.getResources().getDimension(R.dimen.dimen27px);
	
	public MainNewsListItem(Context context) {
		super(context);
		c = context;
		
		// As in the other constructor, the views exist before init() lays them out.
		myImage = new ImageView(c);
		date = new TextView(c);
		text = new TextView(c);
		
		 // Gives the card id 336 and looks that id up on the card itself, so l refers to this
		 // view.
		 this.setId(336);
		 l = (LinearLayout) this.findViewById(336);
        
		 // Deferring init to the first layout adds the children only once the card is laid out;
		 // setDate and setTitle can run earlier because the views already exist.
		 ViewTreeObserver observer = l.getViewTreeObserver();
         observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
             
             public void onGlobalLayout() {
            	init();
                 l.getViewTreeObserver().removeGlobalOnLayoutListener(this);
             }
         });
		
	}
	/**
	 * Passing false makes init skip the image view, and update then changes nothing.
	 */
	public MainNewsListItem(Context context, Boolean _withImage) {
		super(context);
		c = context;
		withImage = _withImage;
		
		
		myImage = new ImageView(c);
		
		date = new TextView(c);
		text = new TextView(c);
		 this.setId(336);
		 l = (LinearLayout) this.findViewById(336);
        
		 ViewTreeObserver observer = l.getViewTreeObserver();
         observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
             
             public void onGlobalLayout() {
            	init();
                 l.getViewTreeObserver().removeGlobalOnLayoutListener(this);
             }
         });
	}
	 @Override
	    public void onConfigurationChanged(Configuration newConfiguration) {
		 	super.onConfigurationChanged(newConfiguration);
		final View view = myImage;
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
            public void onGlobalLayout() {
            	if (withImage){
            	update(view.getWidth());
            	}
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
	 }
	 
	 
	/**
	 * The height is k times this card's own width, so k 0.5 on a 700 px card gives a 350 px image.
	 */
	public  void update(int _w){
		int width = this.getWidth();
		System.out.println("UPDATE banner w:"+width);
		if ((withImage) && (k!=0)){
			ViewGroup.LayoutParams imp = myImage.getLayoutParams();
					imp.height = (int) (k * width);
					myImage.setLayoutParams(imp);
		}
	}
	/**
	 * The ratio is height over width, so "800","400" gives 0.5; non-numeric strings throw
	 * NumberFormatException.
	 */
	public void setK(String _w, String _h){
		w = Float.valueOf(_w);
		h = Float.valueOf(_h);
		k = h / w;
		System.out.println("UPDATE banner k:"+k);
	}
	private void init(){

		
		this.setBackgroundColor(c.getResources().getColor(R.color.colorFFFFFF));
		this.setBackgroundResource(R.drawable.drop_shadow);
		this.setOrientation(LinearLayout.VERTICAL);
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		
		
		LinearLayout.LayoutParams tableRowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableRowParam.setMargins(px36, px12, px27, px12); //setMargins(left, top, right, bottom)
         this.setLayoutParams(tableRowParam);
        
		// FIT_XY stretches the bitmap to the view's bounds, so the height that update sets decides
		// the shown ratio.
		if (withImage){
		myImage.setAdjustViewBounds(true);
		 myImage.setScaleType(ImageView.ScaleType.FIT_XY);
		 
		 this.addView(myImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		 
		
		}
		
		// The date and the title share a left indent; the date's top padding and the title's
		// bottom padding frame the text block.
		date.setPadding(px34, d32, 0, 0);
		date.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.dimen21px));
		date.setTypeface(typeface_reg);
		
		text.setPadding(px34, 0, 0, d32);
		text.setMaxLines(3);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.dimen36px));
		text.setTextColor(this.getResources().getColor(R.color.color333333));
		text.setWidth(LayoutParams.MATCH_PARENT);
		text.setTypeface(typeface);
		
		this.addView(date);
		this.addView(text);
	}
	
	public void addImage(){
	};
	public void removeImage(){
		
		this.removeView(myImage);
	}
	public ImageView getImage(){
	
		return myImage;
	}
	/**
	 * The input is seconds since the epoch, multiplied by 1000 to get milliseconds, so "90"
	 * becomes 90000 ms; the result is shown in UTC and upper-cased.
	 */
	public void setDate(String s){
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setText(sdf.format( Long.parseLong((s))* 1000L).toUpperCase());
	}
	public void setTitle(String s){
		text.setText(s);
	}
	public String getTitle(){
		return text.getText().toString();
	}
	public String getUrl(){
		return url;
	}
	public void setUrl(String s){
		url = s;
	}
	
	/**
	 * Multiplies by densityDpi/160, so 10 dp at 240 dpi gives 15 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	/**
	 * Divides by densityDpi/160, so 15 px at 240 dpi gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
}
