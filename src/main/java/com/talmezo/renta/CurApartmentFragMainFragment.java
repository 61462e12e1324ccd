/*
 * Shows and edits the current apartment's tenant: names, contract dates, debt and a list of
 * payment parameters, plus menu actions for adding, ending, switching and contacting tenants. The
 * constructor stores the instance in a static field, which the nested BillSecondaryFragmentX and
 * CounterFragX read when they are built, so they must be created after it. initView must run first
 * because it sets rootView and the payment list; refresh1 then rebuilds the views and refills
 * _edit_tables. getGenEditClick turns that map and the menu items into one sorted edit dialog.
 * _refreshCounterType carries a pending counter type to the counter page, which reads it once.
 */
package com.talmezo.renta;

import android.text.Layout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.talmezo.renta.Analytics.CatStr;
import com.talmezo.renta.DB.CounterType;
import com.talmezo.renta.DB.Tenant;
import com.talmezo.renta.DB.Tenant.CurPaymentHndl;
import com.talmezo.renta.DB.Tenant.Ditail;
import com.talmezo.renta.Utils.BEvent;
import com.talmezo.renta.Utils.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

public class CurApartmentFragMainFragment extends MainFragment {
	/**
	 * Pending counter type for the counter page; non means nothing is pending, and CounterFragX
	 * resets it to non each time it reads it.
	 */
	DB.CounterType _refreshCounterType = DB.CounterType.non;
	static private void _log(String s)
	{
		Utils.logv("CurApartmentFragMainFragment", "" + s);
	}
	public CurApartmentFragMainFragment(){
        // Registers this instance in the static field so the nested secondary fragments can reach
        // its apartment.
        super(R.layout.main_apartment_info, MainActivity.getInst()._cur_apartment_frag);
        curApartmentFragMainFragment = this;
    }

	@Override
	public String getMenuTitle(Integer id, String format) {
		// Only the contact and tenant-ended items get a dynamic title, built by formatting the
		// current tenant's name into the given format. It is "?" when there is no apartment, and
		// null when the tenant has no name or the id is another item.
		if(id.equals(R.id.action_make_conntact_with) || id.equals(R.id.action_tenant_ended)){
			if(getCurApartments() == null)
				return "?";
			String name = getCurApartments().getCurTenentNameOrNull();
			if(name != null)
				return String.format(format, name);
		}
		return null;
	}

	@Override
	public boolean onBackPressed() {
		// A back press is consumed only in next-tenant mode: that mode is turned off, the activity
		// fully refreshes, and true stops further handling.
		if(getCurApartments().isInNextTenant()){
			getCurApartments().SetnextTenantsNotActive();
			MainActivity.getInst().full_refresh("SetnextTenantsNotActive");
			return true;
		}
		return false;
	}

	/**
	 * Maps each edit-dialog label to its action. A key is either a string resource id (Integer) or
	 * a literal string. refresh1 clears and refills it, the payment adapter receives it, and
	 * getGenEditClick adds menu entries before sorting it into a dialog.
	 */
	HashMap<Object, EditElmnt> _edit_tables = new HashMap<>();
	
	@Override
	public List getMenuItems() {
		_log("getMenuItems");
		List<Integer> v = new LinkedList<Integer>();
		
		if(getCurApartments().isEmpty()){ // no tenant
			v.add(R.id.action_new_tenant);
		}
		else if(getCurApartments() == null || getCurApartments().getCurTenentNameOrNull() == null){ // XXX Error
		}
		else{
			// Ending a tenant or setting the next one is offered only for the last tenant; in
			// next-tenant mode the only such action is deleting the pending next tenant.
			if(getCurApartments().getCurTenantInfo().isLast()){
				if(getCurApartments().isInNextTenant()){
					v.add(R.id.action_del);
				}
				else{
					v.add(R.id.action_tenant_ended);
					v.add(R.id.action_set_next_tenant);
				}
			}
			v.add(R.id.action_make_conntact_with);
		}

		// Exactly one of show or hide meters is added, the opposite of the current state; previous
		// tenants needs more than one stored tenant.
		v.add(getCurApartments().isMetersHide() ? R.id.action_show_meters : R.id.action_hide_meters);
		if(getCurApartments().tenants != null && getCurApartments().tenants.size() >1)
			v.add(R.id.action_prev_tanents);
		v.add(R.id.action_change_billing_template);

		return v;
	}	

	@Override
	public int getTabTxtId() {
		_log("getTabTxtId");
		if(getCurApartments() == null)
			return R.string.illegal_value;
		// A non-null prnt gives the tenant title, otherwise the apartment title.
		return (getCurApartments().prnt != null) ? R.string.tenant : R.string.apartment;
	}
	public void _switchToCounterPage(DB.CounterType  counterType){
		_log("switchToCounterPage");
		// The counters page is found by its title, not by its position; a negative index means it
		// is absent and nothing happens. The type is stored before the page change so CounterFragX
		// can pick it up when that page refreshes.
		int saved_pos = MainActivity.getInst().getSecFragByName(false, S.g(R.string.counters));
		if(saved_pos >= 0){
			_refreshCounterType = counterType;
			MainActivity.getInst().saveAndChangePage(saved_pos);
	}
	}
	/**
	 * Last constructed instance, read by the nested fragment constructors; set in the constructor
	 * above.
	 */
	static CurApartmentFragMainFragment curApartmentFragMainFragment;
	public static class BillSecondaryFragmentX extends BillSecondaryFragment {
		public BillSecondaryFragmentX(){
			super(curApartmentFragMainFragment.getCurApartments());
		}
		@Override
		public void switchToCounterPage(DB.CounterType counterType){
			curApartmentFragMainFragment._switchToCounterPage(counterType);
		}
	}
	public static class CounterFragX extends CounterFrag {
		public CounterFragX(){
			super(curApartmentFragMainFragment.getCurApartments(), true);
		}
		@Override
		public DB.CounterType getRefreshCounterType(){ 
			// Read-and-clear: the first call after _switchToCounterPage returns the requested
			// type, and later calls return non until it is set again.
			DB.CounterType r=  curApartmentFragMainFragment._refreshCounterType;
			curApartmentFragMainFragment._refreshCounterType = DB.CounterType.non;
			return r;
		}
	}
	@Override
	SecondaryFragment[] getSecondaryFragments() {
		_log("getSecondaryFragments");
		// Page order as shown; the counter page is located by title elsewhere, so reordering here
		// does not break _switchToCounterPage.
		return new SecondaryFragment[] {
			new BillSecondaryFragmentX(),
			new AlertsFrag().setCurApartments(getCurApartments()),
			new DocumentsMainFragment().setCurApartments(getCurApartments()),
			new ReportSecFrag().setCurApartments(getCurApartments()),
			new CounterFragX(),
			new LogerSecFrag().setCurApartments(getCurApartments()) };
	}
	
	void showSelectPrevTanent(){
		// In next-tenant mode this call only leaves that mode and refreshes, and no dialog is
		// shown.
		if(onBackPressed())
			return;
		SingleChoiceDialog ad = new SingleChoiceDialog(new CatStr("prev_tenants"), S.g(R.string.prev_tenants_in_0, getCurApartments().getName()));
		for(int i = 0 ; i < getCurApartments().tenants.size(); ++i){
			final Tenant tenant = getCurApartments().tenants.get(i);
			String pn = tenant.getNameStr();
			// Tenants named "?", and the current tenant while the apartment is marked empty, are
			// listed under the new-tenant label instead.
			if(pn.equals("?") || (getCurApartments().getCurTenantInfo() == tenant && getCurApartments().isEmpty())){
				pn = S.g(R.string.new_tenant1);
			}
			ad.addOpt1(ad.new Opt(pn){
				@Override
				void onClick() {
					// Makes the chosen tenant current, then refreshes the activity and this page's
					// views.
					tenant.setCurTenant();
					MainActivity.getInst().full_refresh("showSelectPrevTanent");
					refresh1("setCurTenant");
				}
			});
		}
		ad.show();
	}
	
	@Override
	public  boolean onOptionsItem(MenuItem item) {
    	return onOptionsItem(item.getItemId());
	}

	public boolean onOptionsItem(int id_) {
		_log("onOptionsItem");
		// Handled ids return true, either directly or by breaking to the final return; unknown ids
		// return false so the caller can handle them.
		switch(id_){
			case R.id.action_show_meters:
			case R.id.action_hide_meters:
				// The refresh runs in the callback, after the meter visibility has changed, so it
				// is not done here.
				getCurApartments().chnMetersHide(new Event() {
					public void exec() {
						MainActivity.getInst().full_refresh2("action_show_meters");
					}
				});
    			return true;
			case R.id.action_set_next_tenant:
				onActionSetNextTenant();
				// Sets up the next tenant and refreshes at once; the other tenant actions refresh
				// from their own callbacks.
				MainActivity.getInst().full_refresh("action_new_tenant");
				break;
			case R.id.action_tenant_ended:
				onActionTenantEnded();
				break;
			case R.id.action_del:{
				onActionDelNextTenant();
			}
			break;
			case R.id.action_new_tenant:
			{
				getCurApartments().setNewTenant();
				MainActivity.getInst().full_refresh("action_new_tenant");
			}
			break;
			case R.id.action_prev_tanents:
			{
				showSelectPrevTanent();
				break;
			}
			case R.id.action_make_conntact_with:
				Utils.show_make_conntact(getCurApartments().getCurTenantInfo());
				break;
			default: return false;
		}
		return true;
	}

	private void onActionDelNextTenant() {
		// Acts only in next-tenant mode with a current tenant. After the user confirms, the
		// pending next tenants are dropped, the mode is turned off and the activity refreshes;
		// declining does nothing.
		if( ! getCurApartments().isInNextTenant()) return; // XXX error
		Tenant cur_tenant = getCurApartments().getCurTenantInfo();
		if(cur_tenant == null) return; // XXX error

		Utils.YesNoQoustion(new Event() {
			public void exec() {
				getCurApartments().nextTenants = null;
				getCurApartments().nextTenantsActive = false;
				MainActivity.getInst().full_refresh("action_del_tenant");
			}
		}, null, S.g(R.string.del_0, getCurApartments().getCurTenantInfo().getNamesStr()));
	}

	private void onActionSetNextTenant() {
		getCurApartments().onActionSetNextTenant();
	}

	private void onActionTenantEnded() {
		// Runs after the apartment processes the tenant end. If a next tenant exists with a
		// non-empty name, the user is asked about setting it: yes passes true to setEmpty, while
		// no, or no named next tenant, passes false. Both paths then refresh.
		getCurApartments().onActionTenantEnded(new Event() {
			public void exec() {
				final Tenant t = getCurApartments().getNextTenant();
				final BEvent e1 = new BEvent() {
					public void exec(boolean empty) {
						_log("onActionTenantEnded");
						getCurApartments().setEmpty(empty);
						MainActivity.getInst().full_refresh("onActionTenantEnded");
						refresh1("onActionTenantEnded");
					}
				};
				final String nn = t != null ? t.getNameStr() : null;
				if (nn == null || nn.length() <= 0) {
					e1.exec(false);
				} else {
					Utils.YesNoQoustion(new Event() {
						public void exec() {
							e1.exec(true);
						}
					}, new Event() {
						public void exec() {
							e1.exec(false);
						}
					}, S.g(R.string.set_next_tenant) + "\n" + nn);
				}
			}}
		);
		
	}

	// return true - on error
	boolean setErrorOnIvalidDate(TextView et)
	{
		// The date is read from the view's tag, not from its text. An empty tag or the "??-??-??"
		// placeholder stays an error and gets the helper's click behaviour. Otherwise the click
		// listener is removed and the date is valid only within 10000 days either side of today;
		// for example 12000 days ago stays an error.
		String cs = et.getTag().toString();
		boolean on_err = true;
		if(cs.isEmpty() || cs.equals("??-??-??"))
		{
			Utils.copyClick2Long(et);
		}
		else{
			et.setOnClickListener(null);
			Utils.MyDate date = new Utils.MyDate(cs);
			if(date.daysAgo() > 10000 || date.daysAgo() < -10000)
			{
				// out of range: stays an error
			}
			else
			{
				on_err = false;
			}
		
		}
		if(on_err){
			et.setTextColor(Utils.getRedColor());
		}
		// Errors get the fade-in animation and valid dates get 0.
		Utils.updateAnim(on_err ? R.anim.fade_in : 0, et);
		return on_err;
	}
	void chkForNik(){
		// Nothing to check for an empty apartment or without a current tenant.
		if(getCurApartments().isEmpty()) return;
		Tenant tenant = getCurApartments().getCurTenantInfo();
		if(tenant == null) return;

		List<Ditail> dts = tenant.getDitales();
		for (Ditail d : dts){
			if(d.needNik()){
				MainActivity.getInst().showForNikPopup(dts, d);
				// Only the first detail that needs a nickname gets a popup, so each call opens at
				// most one.
				break;
}
	}
	}

	private Utils.ChkProOps getChkProOps(final String s){
		return new Utils.ChkProOps(s).setTitle(s);
	}
	@Override
	public void refresh1(@Nullable String txt){
		if(Utils.EnLog())
			_log("refresh1::1 0" + fragmentHndl.getName());
		// rootView is set by initView, so calls made before it do nothing.
		if(rootView == null){
			return;
		}
		// Cleared first so that no entry from an earlier tenant or state remains; every entry
		// below is registered again on each refresh.
		_edit_tables.clear();

		LinearLayout tenant_pay_params_layout = (LinearLayout) rootView.findViewById(R.id.tenant_pay_params_layout);
		TextView start_contract_tv = (TextView) rootView.findViewById(R.id.start_contract_tv);
		TextView end_contract_tv = (TextView) rootView.findViewById(R.id.end_contract_tv);
		TextView period_dir_tv = (TextView) rootView.findViewById(R.id.period_dir_tv);
		period_dir_tv.setText(Utils.isRTL() ? "<<-" : "->>");
		TextView tv = (TextView) rootView.findViewById(R.id.tenants_name_val_tv);
		tv.setError(null);
		TextView tenants_name_var_tv = (TextView) rootView.findViewById(R.id.tenants_name_var_tv);
		// An empty apartment hides the payment parameters and marks the tenant label in red.
		if(getCurApartments().isEmpty()) {
			tenant_pay_params_layout.setVisibility(View.INVISIBLE);
			tenants_name_var_tv.setTextColor(Utils.getRedColor());
			Utils.copyClick2Long(tenants_name_var_tv);
			Utils.setUnderline(tenants_name_var_tv, S.g(R.string.tenant1), false);
		}
		else{
			tenants_name_var_tv.setOnClickListener(null);
			tenant_pay_params_layout.setVisibility(View.VISIBLE);
			Utils.showUseLongClick(tenants_name_var_tv);
			Utils.setUnderline(tenants_name_var_tv, S.g(R.string.tenant1), true);
		}
		// Next-tenant mode overrides the label text set above and keeps it red.
		if(getCurApartments().isInNextTenant()){
			tenants_name_var_tv.setText(R.string.set_next_tenant);
			tenants_name_var_tv.setTextColor(Utils.getRedColor());
		}


		OnLongClickListener tenantLongClick = new OnLongClickListener(){
			public boolean onLongClick(View v) {
				onTenantLongClick();
				return true;
			}};
		tenants_name_var_tv.setOnLongClickListener(tenantLongClick);
		tv.setOnLongClickListener(tenantLongClick);
		// Choosing this entry long-clicks the name view, which opens the tenant dialog.
		_edit_tables.put(R.string.update_tenants, new EditElmnt(tv));
		
		final String addPaymentTitle = S.g(R.string.new_payment);
		// An entry without a view, with order 45, so performLongClick runs Exec. Exec passes the
		// work through chkPro with the payment title, and _exec adds the payment only when it is
		// approved.
		_edit_tables.put( addPaymentTitle + "+", new EditElmnt(45){
			public void Exec() {
    			Utils.chkPro(getChkProOps(addPaymentTitle).setOnOk(new Event(){
					public void exec() {
						_exec();
					}
				}));
			};
			public void _exec() {
				if(getCurApartments() == null)
					return; // XXX message
				Tenant ti = getCurApartments().getCurTenantInfo();
				if(ti == null)
					return;
				final CurPaymentHndl ext = ti.AddNewExtraPayment();
				// AddNewExtraPayment can return null; then nothing is shown or refreshed.
				if(ext != null){
					Utils.ShowProgress(3, new Event() { public void exec() {
						ext.SetShowTmp(true);
						full_refresh1("AddNewExtraPayment");
					} });
				}
			}
		});

		// Everything after this needs a current tenant; returning here leaves the dates, debt and
		// payment list as they were.
		if(getCurApartments().getCurTenantInfo() == null) return; // XXX Error
		// Three displays: an empty apartment gets blank text with a hint, a tenant without names
		// gets a red animated "??", and any other tenant gets its names underlined.
		if(getCurApartments().isEmpty()){
			tv.setText(null);
			if(getCurApartments().isInNextTenant())
				tv.setHint(R.string.set_next_tenant);
			else
				tv.setHint(getCurApartments().getIsEmptyStr());
		} else if(getCurApartments().getCurTenantInfo().getNamesStr().isEmpty()) {
			Utils.setUnderline(tv, "??", true);
			tv.setTextColor(Utils.getRedColor());
			Utils.updateAnim(R.anim.fade_in, tv);
		}
		else
			Utils.setUnderline(tv, getCurApartments().getCurTenantInfo().getNamesStr(), true);
		// A one-element array lets the touch and click listeners share the touched name index; -1
		// means no touch was recorded.
		final int[] last_MotionEvent_ind = {-1};
		// Returns false so the click still fires after the index is recorded. For the text "A, B,
		// C", a touch at offset 4 counts one comma in offsets 0 to 3, giving name index 1.
		tv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				_log("setOnTouchListener onTouch 0 cur_time=" + Utils.getCurTimeMs());
				last_MotionEvent_ind[0] = -1;
				TextView widget = (TextView) v;
				Layout layout = widget.getLayout();
				int x = (int) event.getX();
				int y = (int) event.getY();

				if (layout != null) {
					int ind = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
					String txt = tv.getText().toString();
					// Clamps the offset to the last character; for empty text the offset becomes
					// -1, the loop is skipped and the index is 0.
					if(ind >= txt.length() - 1)
						ind = txt.length() - 1;
					_log("setOnTouchListener onTouch 1 x="+x+
							",y=" + y + 
							",pos=" + ind);
					
					// index of the touched name = number of commas before the touch position
					int ii = 0;
					for(int i=0;i<ind;++i)
						if(txt.charAt(i) == ',')
							++ii;
					last_MotionEvent_ind[0] = ii; 
				}
				return false;
			}
		});
		
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click acts only after a touch has recorded an index, and resets it so each
				// click needs a fresh touch.
				if(last_MotionEvent_ind[0] >= 0){
					onTouch(v);
				}
				last_MotionEvent_ind[0] = -1; 
			}

			public boolean onTouch(View v) {
				String res = null;
				int r = 0;
				// r marks how far the work got, for the log if an exception is thrown: 1 during
				// lookup, 2 after it, 3 while the dialog is built.
				try{
					_log("setOnTouchListener onTouch 1 cur_time=" + Utils.getCurTimeMs());
					r = 1;
					res = _onTouch(v); 
					r = 2;
					_log("setOnTouchListener res=" + res);
					// A non-empty result is an error message and is shown in a dialog; null means
					// the contact was opened.
					if(res != null && !res.isEmpty()){
						r = 3;
						final AlertDialog.Builder ab = Utils.getCustomDialog(new CatStr("tenants_name"), res);
						ab.setPositiveButton(R.string.ok, null);
						ab.show();
					}
				}
				catch(Exception e){
					_log(Utils.Exp2Str(1110L, e, r));
					_log("setOnTouchListener e1=" + e);
				}
				return true;
			}
			public String _onTouch(View v) {
				Utils.vib();
				int name_ind = last_MotionEvent_ind[0];

				long cid[] = {-1L};
				// The contact id comes back through cid[0], and the returned string is an error
				// message or null.
				String errMsg =  getCurApartments().getCurTenantContactID(name_ind, cid);
				if(errMsg != null)
					return errMsg;
				MainActivity.getInst().openContactActivity(cid[0], false);
				return null;
			}});

		// A long click opens a date picker for the start date; a changed value is stored on the
		// tenant and the activity refreshes.
		start_contract_tv.setOnLongClickListener(Utils.StartDatePicker.lbind(start_contract_tv, getCurApartments().getCurTenantInfo().getStarted(), S.g(R.string.start_contract), true, new Utils.OnTextChangeLnsr() {
			public void onChange(String new_txt) {
				getCurApartments().getCurTenantInfo().setStarted(new_txt);
				full_refresh1("start_contract_tv");
			}}));
		
		end_contract_tv.setOnLongClickListener(Utils.StartDatePicker.lbind(end_contract_tv, getCurApartments().getCurTenantInfo().getEnded(), S.g(R.string.end_contract), true, new Utils.OnTextChangeLnsr(){
			public void onChange(String new_txt) {
				getCurApartments().getCurTenantInfo().setEnded(new_txt);
				full_refresh1("end_contract_tv");
			}}));

		// Both dates are checked after their pickers are bound.
		setErrorOnIvalidDate(end_contract_tv);
		setErrorOnIvalidDate(start_contract_tv);
		Utils.showUseLongClick(end_contract_tv);
		Utils.showUseLongClick(start_contract_tv);

		_edit_tables.put(R.string.start_contract, new EditElmnt(start_contract_tv));
		_edit_tables.put(R.string.end_contract, new EditElmnt(end_contract_tv));

		// The label also turns red when not all of the tenant's contacts are found.
		if(!Utils.allContactsFound(getCurApartments().getCurTenantInfo()))
			tenants_name_var_tv.setTextColor(Utils.getRedColor());
		initDebtInfo();

	
	// The list is null until initView assigns it; initView assigns it before its own first call to
	// refresh1.
	if(_tenant_pay_params_lv != null){
		if(Utils.EnLog())
			_log("refresh1::2 1" + fragmentHndl.getName());

		final RadioGroup mode_rg = (RadioGroup) rootView.findViewById(R.id.mode_rg);
		// A new adapter is built on each refresh and shares _edit_tables. The date mode is read
		// from the radio group each time the adapter asks for it, and Mode.non covers any button
		// not listed.
		_tenant_pay_params_lv.setAdapter(new TenantPaymentsAdapter(getCurApartments(), _edit_tables) {
			Mode getShowDateMode(){
				switch(mode_rg.getCheckedRadioButtonId()){
				case R.id.prev_pay_mode_rb: return Mode.Prev;
				case R.id.next_pay_mode_rb: return Mode.Next;
				case R.id.monthly_mode_rb: return Mode.monthly;
				}
				return Mode.non;
			}
			@Override
			public void switchToCounterPage(CounterType counterType) {
				_switchToCounterPage(counterType);
			}
			protected void full_refresh() {
				full_refresh1("TenantPaymentsAdapter");
			}
		});
	}

		chkForNik();

	}
	private void _updateTenant(boolean new_cont){
		Utils.vib();
		// The result is used as a contact detail string. An empty apartment first gets a new
		// tenant, and a name the tenant already has is not added twice. Adding a detail logs the
		// written-contract comment only when no first tenant log entry exists.
		MainActivity.getInst().getTenatntFromContact(new_cont, new MainActivity.OnActivityResult() {
			public void onResult(Object obj) {
				if(getCurApartments().isEmpty()){
					getCurApartments().setNewTenant();
				}
				String ns = obj.toString();

				if(!getCurApartments().getCurTenantInfo().haveName(ns)) {
					getCurApartments().getCurTenantInfo().addDitalis(ns);
					if (getCurApartments().getFirstTenentLogEntry() == null)
						getCurApartments().getLogEntry().addComment(S.g(R.string.written_contract), getCurApartments().getCurTenantId());
				}
				MainActivity.getInst()._invalidateOptionsMenu("setNewTenant");
				full_refresh1("tenants_name_var_tv");
			}
		} );		
	}

	private void updateTenant(final boolean new_cont){
		// The contact lookup runs only once contact permission is granted; the label names the
		// action, add or find.
		MainActivity.getInst().runifHaveContactPermissions(
				new Runnable(){
					public void run() {
						_updateTenant(new_cont);
					}
				},
				S.g(new_cont ? R.string.add : R.string.find));
	}
	private void onTenantLongClick() {
		Utils.vib();
		// The dialog offers add and find, then a remove option and a set-nickname option for each
		// detail. Details without a number also show the not-found note. index is copied into a
		// final per loop so each option keeps its own detail.
		List<Ditail> dts = getCurApartments().getCurTenantInfo() != null ? getCurApartments().getCurTenantInfo().getDitales() : null;
		SingleChoiceDialog dialog = new SingleChoiceDialog(new CatStr("new_tenant"), getCurApartments().isEmpty() ? S.g(R.string.update_a_new_tenant) : S.g(R.string.update_tenants));
		dialog.addOpt(dialog.new Opt(R.string.add){
			void onClick() {
				Analytics.send(Analytics.Category.Edit, "AddTenant");
				updateTenant(true);
			}
		});
		dialog.addOpt1(dialog.new Opt(R.string.find){
			void onClick() {
				Analytics.send(Analytics.Category.Edit, "FindTenant");
				updateTenant(false);
			}
		});

		if(dts != null){
			for(int i=0;i<dts.size(); ++i)
			{
				String s = S.g(R.string.remove_0, dts.get(i).getBoth());
				if(dts.get(i).getNumber() == null){
					s += "\n";
					s += S.g(R.string.not_found1);
				}
				final int index = i;
				dialog.addOpt( dialog.new Opt(s){
					void onClick() {
						Utils.vib();
						getCurApartments().getCurTenantInfo().rmvDitalis(index);
						MainActivity.getInst()._invalidateOptionsMenu("");
						refresh1("SingleChoiceDialog2");
					}
				});
				String sn = S.g(R.string.set_nickname_for) + ":\n" + dts.get(i).getBoth();
				dialog.addOpt( dialog.new Opt(sn){
					void onClick() {
						Utils.vib();
						MainActivity.getInst().showForNikPopup(dts, dts.get(index));
						refresh1("SingleChoiceDialog2");
					}
				});
			}
		}
		dialog.show();

	}
	private void full_refresh1(String txt) {
		// Delegates to the activity's full_refresh2.
		MainActivity.getInst().full_refresh2(txt);		
	}
	View rootView;
	ListView _tenant_pay_params_lv;
	@Override
	void initView(View rootView) {
		_log("dbg initView");

		// rootView must be set before refresh1 runs, because refresh1 returns early while it is
		// null.
		this.rootView = rootView;
		if(getCurApartments() != null && getCurApartments().isEmpty()){ // XXX is it 2 times (main activity) XXX
			getCurApartments().setNewTenant();
		}
		Utils.chkReversLayout1((LinearLayout) rootView.findViewById(R.id.tenant_period2_ll));
		final RadioGroup mode_rg = (RadioGroup) rootView.findViewById(R.id.mode_rg);
		SP.SPLong v = SP.show_payment_mode;
		// Restores the saved date-mode radio button by child index; a negative value means none
		// was saved.
		if(v.get() >= 0){
			RadioButton rb = (RadioButton)mode_rg.getChildAt((int) v.get());
			if(rb != null)
				rb.setChecked(true);
		}

		// The views are refreshed before the new choice is saved as the index of the checked
		// child.
		mode_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup rgp, int checkedId) {
				refresh1("mode_rg");

				RadioButton rb = (RadioButton) rgp.findViewById(checkedId);
				if(rb != null){
					SP.show_payment_mode.set(mode_rg.indexOfChild(rb));
				}
			}
		} );

		// Assigned before the first refresh1 so that call sets the payment adapter.
		_tenant_pay_params_lv = (ListView) rootView.findViewById(R.id.tenant_pay_params_lv);
		refresh1("-");

	}



	@Override
	public int getGenEditAnim(int i) {
		// Java evaluates this as (i == 0 and no tenant) or empty, so an empty apartment gets the
		// fade-in for any i.
		return 	i == 0 && getCurApartments().getCurTenantInfo() == null || getCurApartments().isEmpty() ? R.anim.fade_in  : 0;
	}
	



	@Override
	public int updateToolTipView() {
		// A tooltip is added only when that animation is active and the first edit icon exists and
		// is visible.
		if(getGenEditAnim(0) != 0 && MainActivity.getInst()._gen_edit_iv != null&&MainActivity.getInst()._gen_edit_iv[0].getVisibility() == View.VISIBLE){
			MainActivity.getInst().addToolTipView(MainActivity.getInst()._gen_edit_iv[0], R.string.update_a_new_tenant);
			return 1;
		}
		return -40;
	}
	/**
	 * An edit-dialog entry. With a view, choosing it long-clicks that view; without one it runs
	 * Exec, which subclasses override. order sets its place in the sorted dialog.
	 */
	static class EditElmnt{
		public EditElmnt(){
			this._view = null;
			this.order = 0;
		}
		public EditElmnt(View _view){
			this._view = _view;
			order = 0;
		}
		public EditElmnt(View _view, int order){
			this._view = _view;
			this.order = order;
		}
		public EditElmnt(int order){
			this._view = null;
			this.order = order;
		}
		final public View _view;
		final public int order;
		public void Exec() {
		}
		public void performLongClick() {
			if(_view != null)
				_view.performLongClick();
			else
				Exec();
		}

	}
	
	@Override
	public Runnable getGenEditClick(int i) {
		// Only index 0 provides an action; every other index gets null.
		if(i == 0){
			
			return new Runnable() {
				public void run() {
					if(getCurApartments() == null) return;
					final Tenant ti = getCurApartments().getCurTenantInfo();
					// Without a current tenant, the name label's long click is used instead, which
					// opens the tenant dialog.
					if(ti == null){
						TextView tv = (TextView) rootView.findViewById(R.id.tenants_name_var_tv);
						if(tv != null) tv.performLongClick();
						return ;
					}
					List<Integer> mis = getMenuItems();
					if(mis == null){
						TextView tv = (TextView) rootView.findViewById(R.id.tenants_name_var_tv);
						if(tv != null) tv.performLongClick();
						return;
					}
					
					// Each menu item becomes an entry keyed by its title, which replaces any entry
					// with the same key. A missing menu item throws here, is logged and is
					// skipped.
					for(final Integer id : mis){
						try{
							String tit = MainActivity.getInst()._id2Menu.get(id).getTitle().toString();
							_edit_tables.put(tit, new EditElmnt()
							 {
								public void Exec() {
									try{
										MainActivity.getInst().onOptionsItemSelected(MainActivity.getInst()._id2Menu.get(id));
									}
									catch(Exception e){
										_log(Utils.Exp2Str(1238L, e));
									}
								}
							});
						}
						catch(Exception e){
							_log(Utils.Exp2Str(1239L, e));
						}
					}
					// The contact entry gets order 100 and is skipped when the tenant's name is
					// "?".
					if(!ti.getNameStr().equals("?")){
						_edit_tables.put(S.g(R.string.make_conntact_with,  ti.getNameStr()) , new EditElmnt(100){
							public void Exec() {
								Utils.show_make_conntact(ti);
							}
						});
					}
					

					List<Pair<String, EditElmnt> > items = new ArrayList<Pair<String, EditElmnt> >();
					// Integer keys are resolved as string resources; other keys are used through
					// toString.
					for(Object k : _edit_tables.keySet()){
						String sk;
						if(k instanceof Integer)
							sk = S.g((Integer) k);
						else
							sk  = k.toString();
						items.add(new Pair<>(sk, _edit_tables.get(k)));
					}
					
					// Sorted by order descending, so higher order values come first: the "make
					// contact" entry (100) leads, then debt (50), then add-payment (45). Ties fall
					// back to entries without a view first, then views by their on-screen top
					// position, so the dialog follows the layout from top to bottom.
					Collections.sort(items, (p0, p1)->{
						EditElmnt v0 = p0.getSecond(), v1 = p1.getSecond();
						int r = Integer.compare(v0.order, v1.order);
						if(r != 0) return -r;
						if(v0._view == null && v1._view == null)
							return 0;
						if(v0._view == null)
							return -1;
						if(v1._view == null)
							return 1;
						return v0._view.getTop()  - v1._view.getTop();
					} );
					// An empty apartment opens the tenant dialog instead, so the sorted list is
					// not shown.
					if(getCurApartments().isEmpty()){
						onTenantLongClick();
					}
					else{
						SingleChoiceDialog dialog = new SingleChoiceDialog(new CatStr("edit"), R.string.edit);
						dialog.setSelectRadioMode();
						for(final Pair<String, EditElmnt> p : items){
							dialog.addOpt(dialog.new Opt(p.getFirst()){
								@Override
								void onClick() {
									// Runs the chosen entry through its view's long click or its
									// Exec.
									p.getSecond().performLongClick();
								}
							});
						}
						dialog.show();
					}

				}
			};
		}
		return null;
	}

	private void initDebtInfo() {
		_log("initDebtInfo");
		// The debt text and colour come from the debt handler: red when isMinus is true, blue
		// otherwise.
		final DB.Tenant.DebtHndl dh = getCurApartments().getCurTenantInfo().getDebtHndl();
		TextView debt_info_tv = (TextView)rootView.findViewById(R.id.debt_info_tv);
		Utils.setUnderline(debt_info_tv, dh.BalanceOrDebtTxt(), false);
		debt_info_tv.setTextColor(dh.isMinus() ? Utils.getRedColor() : Utils.getBlueColor());

		LinearLayout debt_info_layout = (LinearLayout)rootView.findViewById(R.id.debt_info_layout);
		Utils.showUseLongClick(debt_info_layout);
		// Order 50, and it has a view, so choosing it in the edit dialog long-clicks this layout.
		_edit_tables.put(R.string.debt, new EditElmnt(debt_info_layout, 50));
		debt_info_layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The update dialog calls onChanged after a change, which refreshes this page; the
				// listener returns false, so the long click is reported as not consumed.
				dh.new UpdateDialog(){

					@Override
					void onChanged() {
						refresh1("DB.Tenant");
					}
				}.show();
				return false;
			}
		});
	}
}
