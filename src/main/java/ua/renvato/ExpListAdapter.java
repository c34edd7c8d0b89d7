/*
 * Shows a list of lists of ArrayAsoc entries as an expandable list: each outer element is a group
 * and its elements are the children. Group rows take their title from the first child's root and
 * child rows show sub. A child tap calls back into the given MainActivity to open that entry, then
 * closes the side menu.
 */
package ua.renvato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Side menu: one group per menu feed item, named by the root its children repeat. A tap on a
 * child opens its entry and closes the menu.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {

	/**
	 * The outer index is the group position and the inner index the child position; the list is
	 * read in place, not copied.
	 */
	private ArrayList<ArrayList<ArrayAsoc>> groups;
	private Context context;
	private MainActivity ma;

	public ExpListAdapter(Context context, ArrayList<ArrayList<ArrayAsoc>> groups, MainActivity ma) {
		this.context = context;
		this.groups = groups;
		this.ma = ma;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row arrives as convertView and is only rebound; a row is inflated only when
		// none is given.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_view, null);
		}
		// A group has no name of its own in the feed: each child carries it as root.
		ArrayList<ArrayAsoc> children = groups.get(groupPosition);
		TextView textGroup = (TextView) convertView.findViewById(R.id.textGroup);
		// An empty group has no child to read root from, so it shows an empty title instead of
		// throwing.
		textGroup.setText(children.isEmpty() ? "" : children.get(0).root);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.child_view, null);
		}
		final ArrayAsoc child = groups.get(groupPosition).get(childPosition);
		TextView textChild = (TextView) convertView.findViewById(R.id.textChild);
		textChild.setText(child.sub);
		// The listener is set again on every bind because a recycled row may have shown a
		// different child.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "news" entries open through addNews with their title and address; any other type
				// is passed on unchanged as the screen type for addNewLayout.
				if (child.type.equals("news")) {
					ma.addNews(child.sub, child.url);
				} else {
					ma.addNewLayout(child.type, child.url);
				}
				ma.controlSideMenuClose();
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
