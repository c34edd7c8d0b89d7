/*
 * Shows a banner image at a fixed aspect ratio and opens a link in the browser when it is tapped.
 * setBanner must be called first, because it stores the view and hides it. setUrl then shows the
 * view and wires the click. setK stores a height-to-width ratio that update uses to size the view
 * from a given width.
 */
package ua.renvato;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BannerHolder {

	private ImageView banner;
	private String url;
	private Float k = 0.0f;
	private MainActivity ma;
	
	
	public BannerHolder(MainActivity _ma){
		ma = _ma;
	}
	public void setBanner(ImageView iv){
		banner = iv;
		banner.setVisibility(View.GONE);
	}
	public ImageView getBanner(){
		return banner;
	}
	public void setK(String _w, String _h){
		// The ratio is height over width, so "600","300" gives 0.5; non-numeric strings throw
		// NumberFormatException.
		k = Float.valueOf(_h) / Float.valueOf(_w);
		System.out.println("UPDATE banner k:"+k);
	}
	public void setUrl(String _url){
		banner.setVisibility(View.VISIBLE);
		url = _url;
		
		banner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
												 
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ma.startActivity(browserIntent);
				
				
			}
		});
	}
	
	public void update(int _w){
		System.out.println("UPDATE banner w:"+_w);
		// k stays 0 until setK runs, so the size is left alone; with k 0.5 and _w 720, the view
		// becomes 720 by 360.
		if (k!=0){
			ViewGroup.LayoutParams imp = banner.getLayoutParams();
					imp.width = _w;
					imp.height = (int) (k * _w);
			System.out.println("imp w:"+imp.width+" h:"+imp.height);
					banner.setLayoutParams(imp);
		}
	}
}
