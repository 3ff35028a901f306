package com.privalio.dstreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.dstreader.R;
import com.privalio.dstreader.customclasses.dst.DSTColors;

import java.util.ArrayList;

/**
 * Adapter that lists one row per thread colour, showing its number, a colour swatch and its stitch
 * count.
 */
public class StitchColorAdapter extends ArrayAdapter<DSTColors>{

	Context context;

	public StitchColorAdapter(Context context, ArrayList<DSTColors> objects) {
		super(context, 0,objects);
		this.context=context;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DSTColors dstColors=getItem(position);
		ViewHolder holder;

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled: views are looked up once when inflated and kept in the tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.colorlistitem, null);
			holder = new ViewHolder();

			holder.txtSL=(TextView) convertView.findViewById(R.id.txtSL);
			holder.viewColorthumb= convertView.findViewById(R.id.viewColorthumb);
			holder.txtStitchCount=(TextView)convertView.findViewById(R.id.txtStitchCount);
			holder.relBg=(RelativeLayout)convertView.findViewById(R.id.relBg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row numbers are shown one-based, so position 0 reads "1.".
		holder.txtSL.setText((position+1)+".");
		
		holder.viewColorthumb.setBackgroundColor(Color.rgb(dstColors.getRed(), dstColors.getGreen(), dstColors.getBlue()));
		holder.txtStitchCount.setText(dstColors.getStitchcount()+" Stiches" );
		  // Even and odd rows alternate between two background colours, so every recycled row must
		  // set its background here.
		  if (position % 2 == 0) {  
              
			  holder.relBg.setBackgroundColor(context.getResources().getColor(R.color.listRowColor1));
          } else   
          {  
        	  holder.relBg.setBackgroundColor(context.getResources().getColor(R.color.listRowColor2));
          }  

		return convertView;
	}
	

	class ViewHolder {
		TextView txtSL,txtStitchCount;
		View viewColorthumb;
		RelativeLayout relBg;
	}
}
