/*
 * Displays the current tenant's payment handlers as a list with a header row and lets the user
 * edit one in a dialog. getView fills each row with the payment name, its price (or "-!-" when
 * nothing is due) and a status line. That status line is either a warning (tenant not the last
 * one, rent price unset, stale counter reading, next date unset) shown in red with an animation,
 * or date text chosen by the subclass's date mode. A long-click opens onPayHndlSelected, which
 * binds date pickers, frequency radio buttons and checkboxes. Each change there re-runs
 * updateRemainderTxt, and OK validates, writes back to the handler and calls full_refresh.
 * Subclasses supply the date mode, counter-page navigation and full_refresh, and each rendered row
 * is registered in the shared edit-table map.
 */
package com.talmezo.renta;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talmezo.renta.Analytics.CatStr;
import com.talmezo.renta.DB.Apartments;
import com.talmezo.renta.DB.Apartments.CountersInfo;
import com.talmezo.renta.DB.CounterInfo;
import com.talmezo.renta.DB.CounterType;
import com.talmezo.renta.DB.PaymentType;
import com.talmezo.renta.DB.Tenant.CurPaymentHndl;
import com.talmezo.renta.Utils.Event;
import com.talmezo.renta.Utils.GetStr;
import com.talmezo.renta.Utils.MyDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TenantPaymentsAdapter extends BaseAdapter {
	private final String dbg="onPayHndlSelected";
	final String prev_next_frmt="<<.. %s ... %s ..>>";
	/**
	 * Map passed in by the caller; getView puts one EditElmnt per rendered row, keyed by payment
	 * name, so a later row with the same name replaces the earlier entry.
	 */
	final Map _edit_tables;
	/**
	 * The array reference is read once in the constructor; getCount and the dialogs all work from
	 * this same reference.
	 */
	private final CurPaymentHndl[] paymentsHndl;
	/**
	 * Requires a current tenant on the apartments object, since its handlers are read immediately.
	 */
	public TenantPaymentsAdapter(Apartments _apartments, Map edit_tables) {
		_log("TenantPaymentsAdapter");
		paymentsHndl=_apartments.getCurTenantInfo().getPaymentHndl();
		apartments = _apartments;
		_edit_tables=edit_tables;
	}

	private static void _log(String s) {
		Utils.logv("AdaptersHndl", s);
	}

	/**
	 * Converts the handler's stored frequency index into the id of the matching month radio
	 * button, used to preselect it in the edit dialog.
	 */
	private int getRemainderSelRbID(CurPaymentHndl paymentHndl) {
		return Utils.indToMntID(paymentHndl.getFreq());
	}

	/**
	 * Rebuilds the dialog's summary line from the current widget state. The frequency group
	 * becomes visible once the next-date tag holds a real date. The checked radio's text goes to
	 * getMonthlyFreqTxt together with the next date, and is prefixed with the check label when
	 * paying by check. A checked not-to-pay box overrides all of that with its own text. Finally
	 * the price warning runs with bypass set, so focus is ignored.
	 */
	private void updateRemainderTxt(final CheckBox pay_with_check_cb,CheckBox not_to_pay, CurPaymentHndl paymentHndl, RadioGroup remainder_gb, Dialog dialog, TextView next_pay_tv,TextView remainder_tv,final TextView title_tv, final EditText price_et) {
			final boolean pay_with_check=pay_with_check_cb.isChecked();
			int sel_rb_id = remainder_gb.getCheckedRadioButtonId();

			// Nothing here hides the group again, so it stays visible once a date has been chosen.
			if (next_pay_tv!=null && next_pay_tv.getTag() != null && next_pay_tv.getTag().toString()!=null && !next_pay_tv.getTag().toString().equals("??-??-??"))
				remainder_gb.setVisibility(View.VISIBLE);
			// getCheckedRadioButtonId returns -1 when nothing is checked, and then the previous
			// text is kept.
			if (sel_rb_id > 0) {
				RadioButton freqrb = (RadioButton) remainder_gb.findViewById(sel_rb_id);
				if (freqrb != null) {
					String next = freqrb.getText().toString();
					next= getMonthlyFreqTxt(next,next_pay_tv.getTag().toString());
					remainder_tv.setText(pay_with_check?String.format("%s,%s",S.g(R.string.check),next):next);
				}
			}
			if(not_to_pay.isChecked())
				remainder_tv.setText(not_to_pay.getText());

			updatePriceETAnim(not_to_pay, price_et, true);
	}

	/**
	 * Включает анимацию-предупреждение на price_et, когда цена не задана и платёж не отменён
	 */
	private void updatePriceETAnim(CheckBox not_to_pay, EditText price_et, boolean bypass) {
		try
		{
			// Falls back to the hint when the field is empty, so a stored price shown as hint
			// counts as a value.
			String txt = price_et.getText().toString();
			if(txt.isEmpty())txt = price_et.getHint().toString();
			txt = SP.currencySymb.isEmpty() ? txt : txt.replace(SP.currencySymb.get(), "");
			// Strips a multiplier suffix such as " * 3" or "*12", so "120 * 3" parses as 120.
			txt = txt.replaceAll("\\s*\\*\\s*[12]?\\d", "");
			// A parse failure is logged and leaves value at 0, which keeps the warning on.
			float value=0;
			try
			{
				if (txt!=null&&!txt.isEmpty())
					value=Float.valueOf(txt);
			}
			catch (Exception e)
			{
				_log(Utils.Exp2Str(1175, e));
			}

			// The warning is cleared when the payment is cancelled or the value is positive. From
			// a focus change (bypass false) a focused field is also exempt, so the user isn't
			// warned while typing.
			if(not_to_pay.isChecked()||value>0||(price_et.hasFocus()&&!bypass))
				Utils.updateAnim0(price_et);
			else
				Utils.updateAnim1(price_et);
		}
		catch (Exception ignored){_log(Utils.Exp2Str(1064, ignored));}
	}

	/**
	 *
	 * @param prev
	 * @param next
	 * @return 0 если даты корректны, иначе id строки с названием неверного поля (prev/next)
	 */
	private int isValidPrevNextDate(String prev, String next) {
		// A missing next date is always invalid, whatever the previous date is.
		if(next==null||next.equals("??-??-??"))return R.string.next_pay;
		// The previous date is checked only when set. For example, prev in the future returns
		// prev_pay, and next earlier than prev returns next_pay. Equal dates pass.
		if(prev!=null&&!prev.equals("??-??-??"))
		{
			MyDate today=new MyDate();
			MyDate date_prev=new MyDate(prev),date_next=new MyDate(next);
			if (date_prev.getTimeInMillis()>today.getTimeInMillis()) return R.string.prev_pay;
			if (date_next.getTimeInMillis()<date_prev.getTimeInMillis()) return R.string.next_pay;
		}
		return 0;
	}

	/**
	 * Returns a prompt when no next date is set; otherwise it takes the day of month from the next
	 * date. For example, freq "3," with a next date on the 15th yields the every_0month_in_0 text
	 * filled with "3" and "15".
	 */
	private static String getMonthlyFreqTxt(String freq, String next) {
			if(next.equals("??-??-??"))return S.g(R.string.update_next_date);
			int dd=new MyDate(next).getDay();
			return getMonthlyFreqPtrn(freq, ""+dd);
	}
	private static String getMonthlyFreqPtrn(String freq, String day0){
			// Radio labels are written as "1,", "2,", and so on, so the trailing comma must go
			// before the switch can match. Text from getDateModeTxt has no comma and is
			// unaffected.
			freq =freq.replaceAll(",\\s*$","");
			int frmt;
			// "1" and "2" have dedicated strings taking only the day; any other count uses the
			// generic pattern with both the count and the day.
			switch (freq)
			{
				case "1":
					frmt=R.string.every_0_in_month;
					break;
				case "2":
					frmt=R.string.every_2month_in_0;
					break;
				default:
					frmt=R.string.every_0month_in_0;
					return S.g(frmt, freq,day0);
			}
			return S.g(frmt, day0);
	}

	/**
	 * Builds and shows the edit dialog for one handler. Widget listeners keep the summary line
	 * current. The OK button is wired after show() to onOkEventHolder, which returns an error
	 * message or saves everything. src is only logged.
	 */
	private void onPayHndlSelected(String src, CurPaymentHndl paymentHndl, boolean mnt_rb_fix_bug) {
		_log("onPayHndlSelected 1 "+src);

		LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
		View v = inflater.inflate(R.layout.dialog_update_pay_hndl, null);


		Utils.vib();

		final EditText extra_payment_name_et = (EditText) v.findViewById(R.id.extra_payment_name);
		final TextView title_tv = (TextView) v.findViewById(android.R.id.title);
		final EditText price_et = (EditText) v.findViewById(R.id.price);
		final TextView to_pay_tv = (TextView) v.findViewById(R.id.to_pay_tv);
		final TextView next_pay_tv = (TextView) v.findViewById(R.id.next_pay_tv);
		final TextView prev_pay_tv = (TextView) v.findViewById(R.id.prev_pay_tv);
		final TextView remainder_tv=(TextView)v.findViewById(R.id.monthly_paymen_tv);
		final RadioGroup remainder_gb=(RadioGroup) v.findViewById(R.id.remainder_gb);
		final CheckBox not_to_pay_cb=(CheckBox)v.findViewById(R.id.not_to_pay_cb);
		final CheckBox pay_with_check_cb=(CheckBox)v.findViewById(R.id.pay_with_check_cb);
		final LinearLayout prev_pay_layout=(LinearLayout)v.findViewById(R.id.prev_pay_layout);
		Utils.chkReversLayout1(prev_pay_layout);
		LinearLayout extra_payment_name_ll = ((LinearLayout) v.findViewById(R.id.extra_payment_name_ll));
		Utils.chkReversLayout1(extra_payment_name_ll);

		LinearLayout the_price_ll = (LinearLayout) v.findViewById(R.id.the_price_ll);

		// Tags hold the chosen dates, with the placeholder as the starting value; validation and
		// saving read the tags, not the visible text.
		next_pay_tv.setTag("??-??-??");
		prev_pay_tv.setTag("??-??-??");
		boolean extra_payment = paymentHndl.isExtraPayment();
		extra_payment_name_et.setEnabled(extra_payment);
		// An empty or "0" price turns text and hint red, and an emptied field gets the hint "0".
		price_et.addTextChangedListener(new Utils.MyTextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				updatePriceETAnim(not_to_pay_cb, price_et, true);
				if (price_et.getText().toString().isEmpty())
					price_et.setHint("0");
				if(price_et.getText().toString().length()==0 || (price_et.getText().toString().equals("0")))
				{
					price_et.setTextColor(Utils.getRedColor());
					price_et.setHintTextColor(Utils.getRedColor());
				}
				else
				{
					price_et.setTextColor(Utils.GetBlackColor());
					price_et.setHintTextColor(Utils.GetBlackColor());
				}
			}
		});
		Utils.chkReversLayout1(the_price_ll);



		String payVarName=paymentHndl.getPayVarName();
		// Computed once when the dialog opens; on OK the previous date counts for validation only
		// if the handler already had a valid one at this point.
		final boolean have_prev = havePrev(paymentHndl);
		_log("onPayHndlSelected 5");
		not_to_pay_cb.setEnabled(true);
		// Checked when the handler currently needs no payment; a handler flagged for temporary
		// display (opened automatically from getView) always starts unchecked.
		not_to_pay_cb.setChecked(!paymentHndl.needToPay(false));
		if (paymentHndl.IsShowTmp())
			not_to_pay_cb.setChecked(false);
		// The localized default "extra payment" name is shown as an empty field rather than as
		// text.
		if(!payVarName.equals(S.g(R.string.extra_payment)))
			extra_payment_name_et.setText(paymentHndl.getPayVarName());
		else
			extra_payment_name_et.setText("");
		// Counter-based payments cannot be paid by check, so the box is cleared and disabled.
		if(paymentHndl.getCounterType()!= CounterType.non){
			_log("onPayHndlSelected 6");
			pay_with_check_cb.setChecked(false);
			pay_with_check_cb.setEnabled(false);
		}
		else
		{
			_log("onPayHndlSelected 7");
			pay_with_check_cb.setChecked(paymentHndl.payWithCheck());
		}

		// One-element holder so the anonymous listeners can reach the dialog created further down;
		// listeners that fire before that see null.
		final AlertDialog[] dialog=new AlertDialog[]{null};
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				_log("onPayHndlSelected 8");
				updateRemainderTxt(pay_with_check_cb, not_to_pay_cb, paymentHndl, remainder_gb, dialog[0], next_pay_tv, remainder_tv, title_tv, price_et);
			}};
		not_to_pay_cb.setOnClickListener(onClickListener);
		pay_with_check_cb.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_log("onPayHndlSelected 9");
				updateRemainderTxt(pay_with_check_cb, not_to_pay_cb, paymentHndl, remainder_gb, dialog[0], next_pay_tv, remainder_tv, title_tv, price_et);
			}});
		Utils.chkReversLayout1((LinearLayout) v.findViewById(R.id.next_pay_layout));
		to_pay_tv.setText(paymentHndl.getCounterType() != CounterType.non ? S.g(R.string.tariff) : S.g(R.string.price));


		// Registered before any radio is checked, so the default check and the later
		// stored-frequency check both re-run updateRemainderTxt.
		RadioGroup.OnCheckedChangeListener lnsr = new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				_log("onPayHndlSelected 10");
				updateRemainderTxt(pay_with_check_cb, not_to_pay_cb, paymentHndl, remainder_gb, dialog[0], next_pay_tv, remainder_tv, title_tv, price_et);
			}
		};
		remainder_gb.setOnCheckedChangeListener(lnsr);

		// Starts at index 1, so mntids[0] is never labelled; each label is the month count
		// followed by a comma.
		for (int i = 1; i < Utils.mntids.length; i++) {
			RadioButton rb_mnt=(RadioButton) v.findViewById(Utils.mntids[i]);
			rb_mnt.setText(String.format("%s,", i));
			rb_mnt.setOnClickListener (new View.OnClickListener () {
				@Override public void onClick (View view) {
					Utils.setMntRbTypeface(remainder_gb);
				}
			});
		}
		((RadioButton) v.findViewById(Utils.mntids[1])).setChecked(true);

		// names of the other payment types, to reject a duplicate name
		final Set<String> all_payment_hndl_names=new HashSet<>();
		// Handlers sharing the edited one's payment type, itself included, are skipped. Names are
		// trimmed and lowercased so the check ignores case and surrounding spaces.
		for(CurPaymentHndl curPaymentHndl:paymentsHndl){
			final String key = curPaymentHndl.getPayVarName().trim();
			if(paymentHndl.getPaymentType()!=curPaymentHndl.getPaymentType())
				all_payment_hndl_names.add(key.toLowerCase());
		}

		// returns an error message, or null when the values were saved
		final GetStr onOkEventHolder = new GetStr() {
			// Checks run in order: dates (skipped when not-to-pay is checked), duplicate name,
			// then price. Writes happen only after all of them pass. Returning non-null keeps the
			// dialog open with the message shown.
			@Override public String get() {
				_log("onPayHndlSelected 11");
				String prev =have_prev?prev_pay_tv.getTag().toString():"??-??-??";
				int badDateId;
				// For example, an unset next date with payment still due returns the illegal_date
				// text naming the next_pay field.
				if((badDateId =isValidPrevNextDate(prev,next_pay_tv.getTag().toString()))>0&&!not_to_pay_cb.isChecked())return S.g(R.string.illegal_date,S.g(badDateId));
				_log("onPayHndlSelected 13");
				String price = price_et.getText().toString();
				String name = extra_payment_name_et.getText().toString().trim();
				// A duplicate name is refused before the price and the name are written.
				String newName = name.isEmpty() ? paymentHndl._payVarName : name;
				if(all_payment_hndl_names.contains(newName.trim().toLowerCase())){
					return S.g(R.string.already_exists,"\""+ newName+"\"");
				}
				// An entered price must parse and be at least 0.01, so "0" is refused. An empty
				// field keeps the stored price, which itself must be at least 0.01.
				if(!price.isEmpty())
				{
					// Text that isn't numeric is refused as an illegal value.
					float val;
					try { val = Float.valueOf(price); } catch (NumberFormatException e) { return S.g(R.string.illegal_value); }
					if(val<0.01)
						return S.g(R.string.illegal_value);
				// The list is refreshed through the callback once the handler has applied the
				// price.
				paymentHndl.setPrice("onClick1", price_et.getText().toString(), new Event() {
					@Override public void exec() {
						_log("onPayHndlSelected 14");
						TenantPaymentsAdapter.this.notifyDataSetChanged();
					}
				});
				}
				else
				if(paymentHndl.getPrice()<0.01)
					return S.g(R.string.illegal_value);

				paymentHndl.SetName(name);


				// Next, prev and freq are concatenated before and after the writes, so any date or
				// frequency change is detected by one string comparison.
				String _before=getChkDateStr(paymentHndl);
				paymentHndl.setNext(next_pay_tv.getTag().toString());
				paymentHndl.onPrevChanged(prev_pay_tv.getTag().toString());
				// The stored frequency is the checked radio's label, trailing comma included.
				paymentHndl.setFreq(((RadioButton) v.findViewById(remainder_gb.getCheckedRadioButtonId())).getText().toString());
				String _after=getChkDateStr(paymentHndl);
				paymentHndl.setNotToPay(not_to_pay_cb.isChecked());
				paymentHndl.setPayWithCheck(pay_with_check_cb.isChecked());
				if(!_before.equals(_after))showUpdateAlso();
				TenantPaymentsAdapter.this.notifyDataSetChanged();
				dialog[0].dismiss();
				_log("onPayHndlSelected 15");
				full_refresh();
				_log("onPayHndlSelected 16");
				return null;
			}

			// Concatenates next, prev and frequency into one comparison key.
			String getChkDateStr(CurPaymentHndl paymentHndl) {
				return paymentHndl.getNext()+paymentHndl.getPrev()+paymentHndl.getFreq();
			}

			// offers to copy the new dates to the other counter payments
			private void showUpdateAlso() {
				// Only counter payments offer to copy their dates.
				if(paymentHndl.getCounterType()==CounterType.non)return;

				final List<String> names=new ArrayList<>();
				// Candidates are the other counter-based handlers that still need payment.
				for(CurPaymentHndl sibling: paymentsHndl){
					if(sibling.getCounterType()!=CounterType.non) {
						if(sibling==paymentHndl)continue;
						if(!sibling.needToPay(false))continue;
						names.add(sibling.getPayVarName());
					}
				}
				// With no candidates the dialog is not shown at all.
				if(names.size()==0)return;
				final String[] items = names.toArray(new String[names.size()]);
				final Set<String> selPayments=new HashSet<>();
				AlertDialog.Builder builder = Utils.getCustomDialog(new CatStr("update_date_alerts"), R.string.update_date_alerts_of__);

				// Selections are tracked by name, toggled on every check and uncheck.
				builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if(isChecked)selPayments.add(items[which]);
						else
							selPayments.remove(items[which]);
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Matching is by name across all handlers, so any handler carrying a
						// selected name receives the edited one's frequency, next and previous
						// dates.
						for (CurPaymentHndl sibling : paymentsHndl) {
							if (selPayments.contains(sibling.getPayVarName())) {
								sibling.setFreq(paymentHndl.getFreq());
								sibling.setNext(paymentHndl.getNext());
								sibling.setPrev(paymentHndl.getPrev());
							}
						}
						TenantPaymentsAdapter.this.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		};
		// Looked up now but checked only after the dialog has been created, so its change listener
		// runs with dialog[0] already set.
		RadioButton selectedRb = v.findViewById(getRemainderSelRbID(paymentHndl));

		// The hint is cleared while focused and restored to the stored price on blur. bypass is
		// false, so a focused field is not warned.
		price_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				_log("price_focose "+hasFocus);
				price_et.setHint(hasFocus?"": paymentHndl.getTxtPrice());
				updatePriceETAnim(not_to_pay_cb, price_et, false);
			}
		});
		// Back clears the typed price. If the field had focus, the key is consumed and focus
		// dropped; otherwise it falls through and Back is handled normally. No event action is
		// checked, so this runs for every Back key event.
		price_et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				_log("price_focose onKey="+keyCode);
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
						price_et.setText("");
						if(!price_et.hasFocus())break;
						price_et.clearFocus();
						return true;
				}
				return false;
			}
		});
		price_et.setHint(paymentHndl.getTxtPrice());
		// A stored price below 0.01 shows its hint in red.
		if(paymentHndl.getPrice()<0.01)
			price_et.setHintTextColor(Utils.getRedColor());

		// The tenant's start date in milliseconds limits the pickers; -1 is passed when the
		// handler has no tenant.
		long min_date=paymentHndl.getTenant()!=null?Utils.strDateToMsec(paymentHndl.getTenant().getStarted()):-1;
		// Every whitespace run in the label is replaced by the payment name, so "Next payment" for
		// "Gas" reads "Next Gas payment". The change callback marks an unset date red with the
		// warning animation.
		Utils.StartDatePicker.bind(next_pay_tv, paymentHndl.getNext(), S.g(R.string.next_pay).replaceAll("\\s+",String.format(" %s ",paymentHndl.getPayVarName ())),true,new Utils.OnTextChangeLnsr() {
			@Override
			public void onChange(String txt) {
				if(next_pay_tv.getTag().toString().equals("??-??-??"))
				{
					next_pay_tv.setTextColor(Utils.getRedColor());
					Utils.updateAnim1(next_pay_tv);
				}
				else
				{
					next_pay_tv.setTextColor(Utils.GetBlackColor());
					Utils.updateAnim0(next_pay_tv);
				}
			}
		},min_date);
		Utils.StartDatePicker.bind(prev_pay_tv, paymentHndl.getPrev(), S.g(R.string.prev_pay).replaceAll("\\s+",String.format(" %s ",paymentHndl.getPayVarName ())),true, null, min_date);
		// Each change of the next-date text recomputes the summary line.
		Utils.MyTextWatcher watcher = new Utils.MyTextWatcher() {
			@Override public void afterTextChanged(Editable editable) {
				updateRemainderTxt(pay_with_check_cb, not_to_pay_cb, paymentHndl, remainder_gb, dialog[0], next_pay_tv, remainder_tv, title_tv, price_et);
			}
		};
		next_pay_tv.addTextChangedListener(watcher);

		// The previous-date row is hidden only for non-counter payments without a valid previous
		// date.
		if(!have_prev&&paymentHndl.getCounterType().equals(CounterType.non)){
			prev_pay_layout.setVisibility(View.GONE);
		}
		else
			prev_pay_layout.setVisibility(View.VISIBLE);

		AlertDialog.Builder builder = Utils.getCustomDialog(new CatStr("payment"), S.g(R.string.payment_0, paymentHndl.getPayVarName()));


		builder.setView(v);
		// A null listener here; the real one is attached after show() so that a failed check does
		// not close the dialog.
		builder.setPositiveButton(R.string.ok, null);
		// Cancel discards the dialog's edits and refreshes the whole screen.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				dialog.dismiss();
				full_refresh();
			}
		});
		// Only extra payments can be deleted. Both confirming and declining the confirmation end
		// in full_refresh.
		if(extra_payment)
			builder.setNeutralButton(R.string.del, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					Utils.AreYouShure(new Event() {
						@Override
						public void exec() {
							paymentHndl.Delete();
							full_refresh();
						}
					}, new Event() {
						@Override
						public void exec() {
							full_refresh();
						}
					});
				}
			});
		dialog[0] = builder.create();

		// Checking the stored frequency fires the group listener, which updates the summary.
		selectedRb.setChecked(true);
		AlertDialog updatePayHndlDialog = dialog[0];
		updatePayHndlDialog.show();
		// set after show() so that an invalid input keeps the dialog open
		updatePayHndlDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
											  {
												  @Override
												  public void onClick(View view)
												  {
													  String msgError = onOkEventHolder.get();
													  if (msgError == null)
														  updatePayHndlDialog.dismiss();
													  else
														  Utils.ShowMsgOkDialog(msgError);
												  }
											  }
		);
		// Final summary pass with the real dialog, then focus is cleared so the price field starts
		// in its blurred, hinted state.
		updateRemainderTxt(pay_with_check_cb, not_to_pay_cb, paymentHndl, remainder_gb, updatePayHndlDialog, next_pay_tv, remainder_tv, title_tv, price_et);
		price_et.clearFocus();
	}


	/**
	 * Row views cached in the convertView's tag so recycled rows skip findViewById.
	 */
	class MyHolder {
		TextView price_tv;
		TextView pay_tv;
		TextView show_date_mode_tv;
	}

	// the first row is the header
	@Override
	public int getCount()
	{
		return paymentsHndl.length+1;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		_log("getItem7");
		return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The header is type 0 and payments are type 1, matching the two types declared below, so
		// recycled views are reused only within their own type.
		return position==0?0:1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;

	}

	/**
	 * non gives a null header title and null date text.
	 */
	enum Mode{
		non,Prev,monthly,Next
	}

	/**
	 * Builds the header row (position 0) or the row for paymentsHndl[position-1]. A payment row
	 * goes through a chain of warning checks; the first one that applies sets the message, and a
	 * long-click either shows the counter warning dialog or opens the edit dialog.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyHolder holder = null;
		_log("onPayHndlSelected 1 "+position);
		if(convertView!=null){
			if(Utils.EnLog())_log("onPayHndlSelected 2 "+position);
			holder= (MyHolder) convertView.getTag();
		}

		// Inflates and caches views only when no recycled row with a holder is available.
		if (holder == null){
			if(Utils.EnLog())_log("onPayHndlSelected 3 "+position);
            LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate (R.layout.row_apartment_info, null);
			holder =new MyHolder();
			convertView.setTag(holder);
			holder.pay_tv = (TextView)convertView.findViewById(R.id.pay_tv);
			holder.show_date_mode_tv = (TextView)convertView.findViewById(R.id.show_date_mode_tv);
			holder.price_tv = (TextView)convertView.findViewById(R.id.price_tv);
			LinearLayout ll=(LinearLayout)convertView.findViewById(R.id.payment_var_price_info_ll);Utils.chkReversLayout1(ll);
		}
		// Clears any click listener left from recycling; rows respond to long-click only.
		convertView.setOnClickListener(null);
		Utils.showUseLongClick(convertView);

		// The header shows only the date-mode title.
		if(position==0)
		{
			if(Utils.EnLog())_log("onPayHndlSelected 4 "+position);
			holder.show_date_mode_tv.setText(getDateModeTitle());
			return convertView;
		}
		final int index = position - 1;
		final CurPaymentHndl paymentHndl = paymentsHndl[index];
		_log("tenantPaymentHndl.price="+paymentHndl.getPrice()+" position="+index);
		Utils.setUnderline(holder.pay_tv, paymentHndl.getPayVarName(),true);
		holder.pay_tv.setTextAppearance(MainActivity.getInst(),R.style.normalText);
		holder.price_tv.setTextAppearance(MainActivity.getInst(),R.style.normalText);
		// needToPay() here uses the no-argument overload, unlike the needToPay(false) calls
		// elsewhere.
		holder.price_tv.setText(paymentHndl.needToPay()?paymentHndl.getTxtPrice():"-!-");
		if(Utils.EnLog())_log("onPayHndlSelected 5 "+position);
		//noinspection ConstantConditions
		String already_need_to_update_message= !apartments.getCurTenantInfo().isLast() ? S.g(R.string.irrelevant):null;
		if(already_need_to_update_message==null&&paymentHndl.getPaymentType().equals(PaymentType.r)&&paymentHndl.getPrice()<=0.00f){
			already_need_to_update_message=S.g(R.string.rental_not_updated);
		}
		View.OnLongClickListener late_rent_long_click=null;
		// The counter check runs only for counter-based payments that still need payment, and only
		// when no earlier warning applied.
		if(already_need_to_update_message==null&&paymentHndl.getCounterType()!= CounterType.non&&paymentHndl.needToPay(false)){
			final CountersInfo countersInfo =apartments.getCountsInfo(paymentHndl.getCounterType());
			CounterInfo cci=countersInfo!=null?countersInfo.getCurCounterInfo():null;
			String last=cci!=null?cci.getDate():null;
			final String _start=apartments.getCurTenantInfo().getStarted();

			if(last!=null&&!last.equals("??-??-??")&&_start!=null&&!_start.equals("??-??-??")){
				long diff_start_update_days=MyDate.diffDays(_start,last);
				_log("DBG2 diff_start_update_days="+diff_start_update_days+" "+ apartments.getCurTenantInfo().getNameStr());
				// For example, a reading dated 20 days after the tenant started that
				// Utils.counterNeedUpdate flags triggers the warning. Its long-click offers to
				// open the counter page or mark this payment as not to pay.
				if(diff_start_update_days>=14&&Utils.counterNeedUpdate(last)) {
					final String counterMsg = already_need_to_update_message=S.g(R.string.counter_not_updated_to_tenant);
					late_rent_long_click = new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Utils.vib();
							SingleChoiceDialog dialog = new SingleChoiceDialog(new CatStr ("counter_not_updated"), counterMsg);
							dialog.addOpt1(dialog.new Opt (S.g(R.string.update_counter_0,paymentHndl.getPayVarName()))
                            {@Override void onClick() {
								switchToCounterPage(paymentHndl.getCounterType());
								TenantPaymentsAdapter.this.notifyDataSetChanged();
							}});
							dialog.addOpt(dialog.new Opt(S.g(R.string._0_not_to_pay, paymentHndl.getPayVarName())) {
								@Override void onClick() {
									paymentHndl.setNotToPay(true);
									TenantPaymentsAdapter.this.notifyDataSetChanged();
								}
							});
							dialog.show();
							return true;
						}
					};
				}
				else
				if(diff_start_update_days>0){
					final long lastDaysAgo;
					if((lastDaysAgo =MyDate.daysAgo(last))<0){
						_log("DBG2 4 diff_lastUpdated="+lastDaysAgo);
						countersInfo.update(_start,cci.getVal(), false,false);
					}
				}
			}
		}
		// Last check in the chain: a due payment with no next date.
		if(already_need_to_update_message==null&&paymentHndl.needToPay(false)&&paymentHndl.getNext().equals("??-??-??")){
			already_need_to_update_message=S.g(R.string.next_payment_not_updated);
		}
		// Warning rows turn red and animated, show the message instead of the date text, and get
		// copyClick2Long applied to the row.
		if(already_need_to_update_message!=null)
		{
			holder.pay_tv.setTextColor(Utils.getRedColor());
			Utils.updateAnim1(holder.pay_tv);
			Utils.copyClick2Long(convertView);
			holder.show_date_mode_tv.setText(already_need_to_update_message);
		}
		else {
			Utils.updateAnim0(holder.pay_tv);
			holder.show_date_mode_tv.setText(getDateModeTxt(paymentHndl));
		}


		MyDate dynNextPay = paymentHndl.getDynNextPay();
		holder.show_date_mode_tv.setTextAppearance(MainActivity.getInst(), R.style.normalText);
		// Red when a dynamic next date exists, its daysAgo() is at most 1 and payment is due;
		// since future dates give negative daysAgo, they also satisfy this.
		if(dynNextPay != null && dynNextPay.daysAgo() <= 1&&paymentHndl.needToPay(false)){
			holder.show_date_mode_tv.setTextColor(Utils.getRedColor());
		} else
			holder.show_date_mode_tv.setTextColor(Color.BLACK);
		Utils.showUseLongClick(convertView);
		// The counter warning's long-click replaces the edit dialog for that row.
		if (late_rent_long_click != null) {
			convertView.setOnLongClickListener(late_rent_long_click);
		} else {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (Utils.EnLog()) _log("onPayHndlSelected 6 " + position);
					TenantPaymentsAdapter.this.onPayHndlSelected("onLongClick", paymentHndl, true);
					return true;
				}
			});
		}
		if(Utils.EnLog())_log("onPayHndlSelected 7 "+position);
		holder.pay_tv.setText(holder.pay_tv.getText());
		_edit_tables.put(paymentHndl.getPayVarName(), new CurApartmentFragMainFragment.EditElmnt(convertView, 30));
		// The flagged handler's dialog opens automatically during rendering; the flag is cleared
		// only afterwards, so the dialog still sees it and starts with not-to-pay unchecked.
		if(paymentHndl.IsShowTmp()) {
				onPayHndlSelected("IsShowTmp",paymentHndl, true);
			paymentHndl.SetShowTmp(false);
		}
		return convertView;
	}
	/**
	 * Header text for the current date mode; null for non.
	 */
	private String getDateModeTitle(){
        switch (getShowDateMode ())
        {
            case Prev:
                return S.g(R.string.the_prev_payment___);
            case Next:
                return S.g(R.string.the_next_payment___);
            case monthly:
                return S.g(R.string.monthly_payment__);
        }
        return null;
    }
	/**
	 * Rows needing no payment and rows without a next date are answered first. The remaining text
	 * depends on the mode and is prefixed with the check label when paying by check.
	 */
	private String getDateModeTxt(CurPaymentHndl paymentHndl){
		if(!paymentHndl.needToPay(false))
			return S.g(R.string.no_payment);
		else if(paymentHndl.getNext().equals("??-??-??"))
			return S.g(R.string.not_updated);
		boolean have_prev=havePrev(paymentHndl);
		// The waiting text mentions a deposit when paying by check, otherwise a payment.
		int i_wait_for_pay=paymentHndl.payWithCheck ()?R.string.wait_for_deposit_0_days:
		R.string.wait_for_pay_0_days;
		String dynTxt;
		switch (getShowDateMode()) {
			// Prev mode shows "--" when the previous date does not count for this tenant, and a
			// relative date when it does.
			case Prev:
				if(!have_prev)
					return "--";
				String prev = paymentHndl.getPrev();
				if (prev!=null&&!prev.equals("??-??-??"))
					dynTxt=new MyDate(prev).getDateFromNow();
				else
                    return S.g(R.string.not_updated);
				break;
			case Next:
                // Uses the dynamic next date. daysAgo 0 gives the waiting text with "today", and a
                // negative value gives waiting days, for example -3 gives 3 days. A past date
                // gives a relative date.
                String str=paymentHndl.getDynNextPay().toString();
                if (str==null||str.equals("??-??-??"))
                    return S.g(R.string.no_payment);
                MyDate dt = new MyDate(str);
                long days_ago=dt.daysAgo();
                if (days_ago==0)
                    dynTxt = S.g(i_wait_for_pay, S.g(R.string.today));
                else
                if(days_ago<0)
                    dynTxt = S.g(i_wait_for_pay, S.g(R.string.days2,-days_ago));
                else
                    dynTxt=dt.getDateFromNow();
				break;
            case monthly:
                // Monthly mode reuses the dialog's frequency text with the stored frequency and
                // next date.
                dynTxt=getMonthlyFreqTxt(""+paymentHndl.getFreq(),paymentHndl.getNext());
                break;
            default:
                dynTxt=null;
                break;
		}
		if(dynTxt==null)return null;
		if(!paymentHndl.payWithCheck())return dynTxt;
		return String.format("%s,%s",S.g(R.string.check),dynTxt);
	}
    abstract Mode getShowDateMode();

	/**
	 * A previous date counts only when set and compared against the tenant's start. Rent payments
	 * accept a zero difference (diff >= 0); other types require diff > 0.
	 */
	private boolean havePrev(CurPaymentHndl paymentHndl) {
		if(paymentHndl==null)return false;
		String prev = paymentHndl.getPrev();
		if(prev==null||prev.equals("??-??-??"))return false;
		long diff = MyDate.diff(paymentHndl.getPrev(), apartments.getCurTenantInfo().getStarted());
		if(paymentHndl.getPaymentType().equals(PaymentType.r))
			return diff>=0;
		else
			return diff>0;
	}

	/**
	 * Subclass hook that shows the counter page for the given counter type.
	 */
	abstract public void switchToCounterPage(CounterType counterType);

	/**
	 * Subclass hook called after saving, cancelling or deleting in the edit dialog.
	 */
	protected abstract void full_refresh();
	/**
	 * Source of the current tenant for the row warnings, counter info and havePrev.
	 */
	private final Apartments apartments;
}
