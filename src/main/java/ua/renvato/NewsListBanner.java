/*
 * A clickable banner image in the news list whose height follows the aspect ratio given by its
 * feed entry. NewsList creates it, calls setK with the image's width, height and position, calls
 * setUrl with the link, loads the picture into getImage, and then calls update with the available
 * width. update has an effect only after setK has made ratio non-zero. After a configuration
 * change the banner waits for the next layout pass and calls update again with its image's new
 * width.
 */
package ua.renvato;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsListBanner extends LinearLayout{

	private LinearLayout imageHolder;
	
	private String position;
	
	private LinearLayout textWrap;
	
	private ImageView banner;
	
	private Context context;	
	
	private String url;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm", new Locale("ru"));
	private Float ratio = 0.0f;
	private Float width = 0.0f;
	private Float height = 0.0f;
	
	int leftMargin = (int) getResources().getDimension(R.dimen.dimen36px);
	int rightMargin = (int) getResources().getDimension(R.dimen.dimen30px);
	int inset = (int) getResources().getDimension(R.dimen.dimen27px);
	int bottomMargin = (int) getResources().getDimension(R.dimen.dimen12px);
	
	public MainActivity ma;
	
	public NewsListBanner(MainActivity _mainActivity) {
		super(_mainActivity.getApplicationContext());
		
		ma = _mainActivity;
		context = _mainActivity.getApplicationContext();

		banner = new ImageView(context);
		
		banner.setAdjustViewBounds(true);
		banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// The image spans the full width with wrapped height until update sets an explicit height
		// from the ratio. FIT_CENTER with adjustViewBounds keeps the picture's proportions inside
		// that height.
		addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		final ImageView view = banner;
		ViewTreeObserver vto = view.getViewTreeObserver(); 
		
		// A one-shot listener: after the next layout the image has its new width, and removing the
		// listener stops it from firing on later layouts.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		  @Override 
		  public void onGlobalLayout() { 
				
			update(view.getWidth());
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		  }
		});
	}
	
	/**
	 * Stores position and ratio = height / width, so "600" and "150" give 0.25, and Float.valueOf
	 * throws NumberFormatException for non-numeric text. A "center" banner gets side and vertical
	 * margins, with 5 added to the right one, while any other position gets only a bottom margin.
	 */
	public void setK(String _width, String _height, String _position){
		
		position = _position;
		
		width = Float.valueOf(_width);
		height = Float.valueOf(_height);	
			
		ratio = height / width;
		
		System.out.println("UPDATE banner k:" + ratio);
		
		LayoutParams tableRowParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	if(position.equals("center")){
    		tableRowParam.setMargins(leftMargin, bottomMargin, rightMargin + 5, bottomMargin);
    	} else {
    		tableRowParam.setMargins(0, 0, 0, bottomMargin);
    	}    	
    	
    	setLayoutParams(tableRowParam);
    	invalidate();
	}
	
	/**
	 * The ratio check also keeps position from being read before setK sets it. For "center", the
	 * width shrinks by twice rightMargin minus 5 converted with convertPixelsToDp: with
	 * rightMargin 60 at 320 dpi that is 120 - 2 = 118, so a width of 1080 and ratio 0.5 give a
	 * height of 481. Other positions use the full width, 1080 * 0.5 = 540.
	 */
	public void update(int _width){
		
		System.out.println("UPDATE banner w:" + _width);
		
		if(ratio != 0){
		
			ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();					
			
			int width = 0;
			
			if(position.equals("center")){					
				System.out.println("pos c");
				width = (rightMargin + rightMargin - (int) convertPixelsToDp(5f, context));
				width = _width - width;

				layoutParams.height = (int) (ratio * width);
				
			} else {
				System.out.println("pos f");
				layoutParams.height = (int) (ratio * _width);
			}

			System.out.println("imp w:" + layoutParams.width + " h:" + layoutParams.height );
			System.out.println("this SIZE w:" + getWidth() + " h:" + getHeight());
			
			banner.setLayoutParams(layoutParams);
		}
	}
	
	public void setUrl(String _url){
		url = _url;
		
		// The listener reads url when tapped and opens it with an ACTION_VIEW intent started from
		// the activity held in ma.
		banner.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {        			
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			ma.startActivity(browserIntent);
    		}
		});
	}
	
	public void addImage(){}
	
	public void removeImage(){
		removeView(banner);
	}
	
	public ImageView getImage(){
		return banner;
	}
	
	public String getUrl(){
		return url;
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
