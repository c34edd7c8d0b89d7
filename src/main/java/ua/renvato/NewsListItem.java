/*
 * One row of the news list: an inflated layout with a date line, a title and an optional image
 * area, styled and sized in code. The withImage flag passed to the constructor decides in init
 * whether the image area stays, and without it the text block gets weight 1 and fills the row.
 * NewsList fills a row with setDate, setTitle and setUrl and reads the URL back on click. setK
 * replaces the default ratio with height divided by width, and the layout listener calls update
 * after a configuration change only when withImage is true.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class NewsListItem extends LinearLayout{

	private TableRow tableRow;
	
	private LinearLayout imageHolder;
	
	private LinearLayout row;
	private LinearLayout rowWrap;
	private LinearLayout imageWrap;
	
	private LinearLayout textWrap;
	
	private ImageView myImage;
	
	private Context context;	
	
	private TextView date;
	private TextView text;
	
	private String url;
	
	Typeface typeface;
	Typeface typeface_reg;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm", new Locale("ru"));
	private Boolean withImage = true;
	
	/**
	 * The height-to-width ratio used until setK replaces it.
	 */
	private Float ratio = 0.6643f;
	private Float width = 0.0f;
	private Float height = 0.0f;
	
	int imageWidth = (int) getResources().getDimension(R.dimen.dimen288px);
	int imageHeight = (int) getResources().getDimension(R.dimen.dimen192px);
	int textMargin = (int) getResources().getDimension(R.dimen.dimen32px);
	int textTopMargin = (int) getResources().getDimension(R.dimen.dimen29px);
	int rowVerticalMargin = (int) getResources().getDimension(R.dimen.dimen12px);
	int spacing = (int) getResources().getDimension(R.dimen.dimen10px);
	int rowLeftMargin = (int) getResources().getDimension(R.dimen.dimen36px);
	int rowRightMargin = (int) getResources().getDimension(R.dimen.dimen27px);

	public NewsListItem(Context context) {
		super(context);

		this.context = context;
		init();
	}
	
	public NewsListItem(Context _context, Boolean _withImage) {
		super(_context);
		
		context = _context;
		withImage = _withImage;

		init();
	}
	

	/**
	 * After a configuration change, a one-shot layout listener waits until the row has its new
	 * width, calls update only for rows with an image, and then removes itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		final LinearLayout view = this;

		ViewTreeObserver vto = view.getViewTreeObserver(); 
		
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		  @Override 
		  public void onGlobalLayout() { 
				
			if(withImage) update(view.getWidth());
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		  }
		});
	}
	
	public void update(int containerWidth){
	}
	
	/**
	 * Sets ratio = height / width, so "300" and "200" give about 0.6667, and both strings must
	 * parse as floats.
	 */
	public void setK(String _width, String _height){
		
		width = Float.valueOf(_width);
		height = Float.valueOf(_height);	
			
		ratio = height / width;
		
		System.out.println("UPDATE banner k:" + ratio);
	}
	
	private void init(){
		// Both image sizes are divided by densityDpi / 160, so a 576 px resource value at 320 dpi
		// becomes 288.
		imageWidth = (int) convertPixelsToDp(imageWidth, context);
		imageHeight = (int) convertPixelsToDp(imageHeight, context);

		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/roboto_light.ttf");

		typeface_reg = Typeface.createFromAsset(context.getAssets(),
				"fonts/roboto_regular.ttf");

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated without a parent and then added as this view's child, and the
		// lookups below all search inside it.
		View v = mInflater.inflate(R.layout.news_list_item, null);
		addView(v);

		row = (LinearLayout) v.findViewById(R.id.row);
		date = (TextView) v.findViewById(R.id.date);
		text = (TextView) v.findViewById(R.id.title);
		myImage = (ImageView) v.findViewById(R.id.image);

		imageWrap = (LinearLayout) v.findViewById(R.id.imageWrap);

		textWrap = (LinearLayout) v.findViewById(R.id.textWrap);
		
		ViewGroup.LayoutParams layoutParams = myImage.getLayoutParams();
		
		layoutParams.width = imageWidth;
		layoutParams.height = imageHeight;
		
		myImage.setLayoutParams(layoutParams);
		
		// Casting to RelativeLayout.LayoutParams requires row to sit directly inside a
		// RelativeLayout in news_list_item, and textWrap likewise needs a LinearLayout parent.
		RelativeLayout.LayoutParams rowParam = (RelativeLayout.LayoutParams) row.getLayoutParams();
    	rowParam.setMargins(rowLeftMargin, rowVerticalMargin, rowRightMargin, rowVerticalMargin); 
    	row.setLayoutParams(rowParam);
		
		LinearLayout.LayoutParams textWrapParam = (LinearLayout.LayoutParams) textWrap.getLayoutParams();
    	textWrapParam.setMargins(textMargin, textTopMargin, textMargin, textMargin); 
    	textWrap.setLayoutParams(textWrapParam);
    	
		date.setTypeface(typeface);
		text.setTypeface(typeface);
		
		// Without an image, the image area leaves the layout and weight 1 lets the text take the
		// freed width.
		if(!withImage){
			imageWrap.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams textWrapParam2 = (LinearLayout.LayoutParams) textWrap.getLayoutParams();
        	textWrapParam2.weight = 1; 
        	textWrap.setLayoutParams(textWrapParam2);
		}
		
		// The image view is hidden in both variants, and only imageWrap's visibility depends on
		// withImage.
		myImage.setVisibility(View.GONE);
	}
	
	public void addImage(){}
	
	/**
	 * Detaches the image view from its wrapper, but getImage still returns the detached view
	 * afterwards.
	 */
	public void removeImage(){
		imageWrap.removeView(myImage);
	}
	
	public ImageView getImage(){
		return myImage;
	}
	
	/**
	 * s counts seconds, so multiplying by 1000 gives milliseconds ("90" becomes 90000), which are
	 * formatted in UTC with Russian month names and upper-cased. An empty or non-numeric string,
	 * such as gi returns for a missing date, makes Long.parseLong throw NumberFormatException.
	 */
	public void setDate(String s){    	
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setText(sdf.format(Long.parseLong(s) * 1000).toUpperCase());
    }
    
    public void setTitle(String s){
        text.setText(s);
    }
	
    public String getTitle() {
		return this.text.getText().toString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
}
