/*
 * A schedule table row that inflates tv_item into itself and applies the light font and a size
 * from a dimension resource to its time, type and title texts. setPrarms fills the texts, and
 * getImage exposes the channel image view.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

public class TvItemRow extends TableRow{
	
		public MainActivity ma;
		public Context c;
	
		Typeface typeface;
	    Typeface typeface_reg;
	    private TextView time;
	    private TextView type;
	    private TextView title;
	    private ImageView channel;
	    
	    /**
	     * Runs after super(), so getResources works; the dimension is read in pixels.
	     */
	    int d30  = (int)getResources().getDimension(R.dimen.dimen30px);

		public TvItemRow(MainActivity _ma) {
			super(_ma.getApplicationContext());
		    this.ma = _ma;
		        
		    this.c = _ma.getApplicationContext();
		    
		    // Converts to dp, and setTextSize reads the result as sp: 30 px at 240 dpi gives 20.
		    d30 = (int)convertPixelsToDp(d30,c);
		    
		    // With this row as the root, the inflated views become its children, so the
		    // findViewById calls below find them.
		    inflate(c, R.layout.tv_item, this);
		    typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");	
		    typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		    
		    time = (TextView)findViewById(R.id.tv_tr_time);
	        type = (TextView)findViewById(R.id.tv_tr_type);
	        title = (TextView)findViewById(R.id.tv_tr_title);
	        channel = (ImageView)findViewById(R.id.tv_tr_channel);
	        
	        time.setTypeface(typeface);
	        type.setTypeface(typeface);
	        title.setTypeface(typeface);
	        
	        time.setTextSize(d30);
	        type.setTextSize(d30);
	        title.setTextSize(d30);

	       		      
		}
		
		public void setPrarms(String _time, String _type, String _title){
			this.time.setText(_time);
			this.type.setText(_type);
			this.title.setText(_title);
	        invalidate(); 
		}
		
		public ImageView getImage(){
			return channel;
		}
		
		
		public static float convertPixelsToDp(float px, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}

}
