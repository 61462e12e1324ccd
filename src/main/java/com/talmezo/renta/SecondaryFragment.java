/*
 * Base for the secondary tab fragments: subclasses supply the tab title resource, menu item ids,
 * option handling and the edit button actions. The base also holds a normalized search query,
 * which UpdateOnSearch applies to row layouts through a depth-first scan for text views. Search
 * stays off unless a subclass overrides IsSupportSearch.
 */
package com.talmezo.renta;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

abstract class SecondaryFragment extends MyFragment {
	private static void	_log(String message)	{ Utils.logv("SecondaryFragment", message); }
	public SecondaryFragment() {
		if(Utils.EnLog())
			_log("new_SecondaryFragment" + getTabTxt());
	}

	public String getTabTxt(){ return S.g(getTabTxtId());}

	public abstract int getTabTxtId();

	public abstract List getMenuItems();

	public String getMenuTitle(Integer action_id, String title) { return null; }

	public abstract boolean onOptionsItem(MenuItem item);

	public boolean onBackPressed() { return false; }

	public boolean enabled() { return true;}

	public int updateToolTipView() { return 0; }

	public CharSequence getPageTitle() { return S.g(getTabTxtId());	}

	private String _lastSearch = "";
	void SetLastSearch(String search) {
		// Without search support every query is stored as empty, and null becomes empty. Anything
		// else is lowercased and trimmed, so "  Foo " is stored as "foo".
		if(!IsSupportSearch())
			search = "";
		search = (search != null ? search : "").toLowerCase().trim();

		boolean wasEmpty = GetLastSearch().isEmpty();
		_lastSearch = search;

		// A refresh fires only when a non-empty query becomes empty: "ab" then "" refreshes, but
		// "" then "ab" or "ab" then "abc" do not.
		if(!wasEmpty && GetLastSearch().isEmpty())
			refresh1("search changed");
	}

	public static List getAllTextViews(ViewGroup viewGroup){
		List ans = new ArrayList<TextView>();
		findTextViewsRecursive(viewGroup, ans);
		return ans;
	}

	/**
	 * Works depth-first in child order, and a TextView is collected without descending into it. A
	 * layout holding [TextView A, LinearLayout[TextView B]] yields A, B.
	 */
	private static void findTextViewsRecursive(ViewGroup viewGroup, List list) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof TextView) {
				list.add(child);
			} else if (child instanceof ViewGroup) {
				findTextViewsRecursive((ViewGroup) child, list);
			}
		}
	}

	public static String getFirstLine(String text){
		int newLineIndex = text.indexOf('\n');
		if (newLineIndex == -1)
			return text;
		return text.substring(0, newLineIndex);
	}

	// Hides the layout unless the first line of one of its visible text views matches the search
	public void UpdateOnSearch(LinearLayout ll){
		if (ll == null) return;
		try {
			String last_search = GetLastSearch();
			int visability = View.VISIBLE;
			if(last_search != null && !last_search.isEmpty()) {
				visability = View.GONE;
				// Both the query and the first line are lowercase, so the match ignores case:
				// query "rent" keeps a row reading "Rent due\n300" visible.
				for (TextView textView : (List<TextView>)getAllTextViews(ll)) {
					if (textView.getVisibility() == View.VISIBLE &&
							getFirstLine(textView.getText().toString().toLowerCase()).contains(last_search)){
						visability = View.VISIBLE;
						break;
					}
				}
			}
			ll.setVisibility(visability);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public String GetLastSearch() { if(_lastSearch == null) return ""; return _lastSearch.toLowerCase();}
	public boolean IsSupportSearch() { return false;}
	public int getGenEditAnim(int index) {return 0;}
	public abstract Runnable getGenEditClick(int index);
	public int getGenEditImg(int index) {
		return R.drawable.edit;
	}
	@Override
	public void refresh1(String reason) {}

}
