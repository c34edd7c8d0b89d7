/*
 * Shows the dates loaded by an open match-center screen and lets the user pick one to view. The
 * constructor inflates the calendar layout, hides its preloader, wires the back button and calls
 * init. init finds the MatchCenter among the activity's layouts and adds one row per entry in its
 * dateList. A click on a row redraws that MatchCenter for the chosen date and closes this screen.
 * The dates are read only at construction, so the list reflects dateList as it stood when the
 * calendar opened.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.NodeList;

public class MatchCenterCalendar  extends RelativeLayout{
	
    private LinearLayout content;
    private ScrollView sv;
	private RelativeLayout preloader;
    private TextView headTitle;
    private TableLayout table;
    
    public ArrayList<Long> dateList;
	public Long dateCurent;
    
    public NodeList nodeListCache;
    
    private String url;
    private ImageButton btn_back;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy",new Locale("ru"));
    private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM");

    private int year;
    private int month;
    private int day;
    public MainActivity ma;
    /**
     * The MatchCenter whose dates are listed; init sets it, and each row's click acts on it.
     */
    public MatchCenter tempMatchCenter ;
    public Context c;
    private TextView date;
    private TextView head;
    private TextView title;
    Typeface typeface ;
    Typeface typeface_reg ;
    
	public MatchCenterCalendar(MainActivity _ma) {
		super(_ma.getApplicationContext());
		
		ma = _ma;
		c = _ma.getApplicationContext();
		
		typeface = Typeface.createFromAsset(c.getAssets(),"fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(),"fonts/roboto_regular.ttf");
	
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.calendar, null);
		
		
		RelativeLayout.LayoutParams llm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT); 
		addView(view,llm);
    	
        content = (LinearLayout)view.findViewById(R.id.match_center_content);
        sv = (ScrollView)view.findViewById(R.id.sv);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        preloader = (RelativeLayout)view.findViewById(R.id.preloader);
        // Nothing loads here, because the dates come from a MatchCenter that has already loaded.
        preloader.setVisibility(View.GONE);
        headTitle = (TextView)view.findViewById(R.id.headTitle);
        table = (TableLayout)view.findViewById(R.id.table); 
        // Starts from an empty table so that only the rows added by init appear.
        table.removeAllViews();  
        
        title = (TextView)view.findViewById(R.id.title);
        title.setTypeface(typeface);
        
        
        btn_back = (ImageButton)view.findViewById(R.id.btn_back);
        
        btn_back.setOnClickListener(new OnClickListener() { 
         	
     		@Override
     		public void onClick(View v) {
     			 
      				ma.removeLastLayout();       			
     		}
     	});


        init();
	}

	
	// first init calendar function  
	private void init(){			
		Calendar cl = Calendar.getInstance();
        year = cl.get(Calendar.YEAR);
        month = cl.get(Calendar.MONTH);
        day = cl.get(Calendar.DAY_OF_MONTH);
		
		
		// Scans the activity's layout stack and takes the first FrameLayout whose first child is a
		// MatchCenter, matched by simple class name; the break stops after it. If none is found,
		// the table stays empty. Every FrameLayout scanned must have a first child.
		for (int i = 0; i < ma.layout.size(); i++) {

			FrameLayout tmp = ma.layout.get(i);  

			if(tmp.getChildAt(0).getClass().getSimpleName().equals("MatchCenter")){
				
	 			tempMatchCenter = (MatchCenter)tmp.getChildAt(0);
	 			
	 			int s1 = tempMatchCenter.dateList.size();
	 	        
	 	            for(int k =0 ; k<s1 ; k++){
	 	    			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 	    			View tableRow = inflater.inflate(R.layout.calendar_item, null);
	 	    			
	 	    			table.addView(tableRow);    			
	 	    			TextView txt = (TextView)tableRow.findViewById(R.id.txt);
	 	    			TextView date = (TextView)tableRow.findViewById(R.id.date);
	 	    			txt.setTypeface(typeface_reg);
	 	    			

	 	    			// Dates are seconds, multiplied by 1000 for SimpleDateFormat, and shown as
	 	    			// the day, the full Russian month name and the year.
	 	    			txt.setText(sdf.format(tempMatchCenter.dateList.get(k)*1000L));
	 	    			// The date view holds the raw seconds as decimal text, which the click
	 	    			// listener parses back.
	 	    			date.setText(""+tempMatchCenter.dateList.get(k));	
	 	    			
	 	    			tableRow.setOnClickListener(new OnClickListener() { 
	 				
	 			        	
	 				    	@Override
	 				    	public void onClick(View view) {    	
	 				    			    			
	 				    		
	 				    			TextView date = (TextView)view.findViewById(R.id.date);
	 				    			// Long.valueOf yields the same value stored above, so the
	 				    			// equals check in showForDate finds the matching day.
	 				    			Long l = Long.valueOf((String) date.getText());
	 				    			
	 				    			tempMatchCenter.showForDate(l);
								    	// Pops the calendar off the stack, uncovering the match
								    	// center that has already been redrawn.
								    	ma.removeLastLayout();
	 				    	}
	 				    });
	 	    			
	 	    		}
	 			break;
	 		}

		}
	}
	
	public void update(int _w, int _h){
		
		
	}
	
	 /**
	  * Same scale as MatchCenter.convertDpToPixel: densityDpi / 160 pixels per dp.
	  */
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
