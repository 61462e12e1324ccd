package com.talmezo.renta;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Keep;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class DB  {
	public static class CaldroidFragment1  extends CaldroidFragment {
		public Runnable onCancelFunc = null;

		@Override
		public void onCancel (DialogInterface dialog) {
			super.onCancel (dialog);
			if (onCancelFunc  != null) onCancelFunc.run ();
		}
	}

	@SuppressWarnings("deprecation")
	public static class Apartments {
		@Keep
		Map <String,AlertInfo>  A;

		public class AlertHndl {
			final Apartments _apartments;
			final String _key;
			final boolean _isPayment;
			String tmpComment = null;
			boolean is_new_alert = false;
			final Pair _payEvent;


			public AlertHndl (final Apartments apartments,final String key, final Pair payEvent  ) {
				_key = key;
				_payEvent = payEvent;
				_apartments = apartments;
				// auto alerts of tenant payments or debts
				_isPayment  = (key != null && isAuto () && (  key.matches ("^ten_\\d+_[rewa]+_\\d.*$") || key.contains ("_debt_")) );
			}
			boolean isPayment () {
				return _isPayment;
			}

			boolean showBadgerCntBefor () {
				long alertTime = getAlertTime ();
				if (alertTime <=0) return false;
				// True when the alert is less than one day (86400000 ms) ahead, and also for any
				// time already past; a missing alert gives Long.MAX_VALUE from getAlertTime and so
				// is never counted.
				return  (alertTime - Utils.getCurTimeMs ()) < 86400000L ;
			}
			private Pair getPayEvent () {return _payEvent;}

			long getAlertTime () {
				// Long.MAX_VALUE stands for "no alert" so that callers comparing against now treat
				// it as far in the future.
				if (getAlertInfo () == null) return Long.MAX_VALUE;
				return getAlertInfo ().alertTime;
			}
			private void setAlertTime (final long time) {
				getAlertInfo ().setMs ("setAlertTime",time);
			}

			String getKey () { return _key;}
			void rmvAlertInfo () {
				A.remove (_key);
			}
			private AlertInfo getAlertInfo () {
				return A.get (_key);
			}


			String getTenantName () {return getTenantName (false);}
			String getTenantName (final boolean no_append_tenant) {
				// Calls getAlertInfo().id without a null check, so it throws NullPointerException
				// when the key has no entry in A.
				if (getAlertInfo ().id > 0) {
					final Tenant t = _apartments.getTenantById ((int) getAlertInfo ().id);
					if (t != null) {
						final String name = t.getNameStr ();
						if (name != null) return name;
					}
				}
				return null;
			}

			String getComment (final boolean append_tenant) {
				if (getAlertInfo () == null) return "???";
				String comment = getAlertInfo ().comment;
				String tname = getTenantName ();
				// Falls back to the apartment name when there is no tenant name or it has at most
				// one character; a name of "." means nothing is prefixed.
				if (tname == null || tname.length () <= 1) tname = _apartments.getName ();
				if (tname.equals ("."))
					return comment;
				if (append_tenant && comment != null && ! comment.isEmpty ()) {
					if (!tname.isEmpty () && ! comment.contains (tname)) {
						// Tenant name and comment are joined as "name:comment", but only when the
						// comment does not already contain the name, so that repeated edits do not
						// stack prefixes.
						return String.format ("%s:%s", tname, comment);
					}
				}
				return comment;
			}
			void setComment (final String comment ) {
				getAlertInfo ().comment = comment;
			}


			public String getPopupdTitle () {
				return getAlertInfo ().msg;
			}
			public Apartments getApartments () {
				return Apartments.this;
			}

			public String getTblMsgd (){
				final String comment = getComment (true);
				if (comment == null ||  comment.isEmpty ()) return getPopupdTitle ();
				else return comment;

			}
			@Override
			public String toString () {
				try {
					return
					(getCurTenantInfo () == null ? "cur=null" : getCurTenantInfo ().getNameStr ()) + "," +
					getComment (false) + "," +                      Apartments.this.getTitle () + " " +  Utils.msecToFullDateStr (getAlertTime ()) + " "  + isActive () + "|" +
					getAlertInfo ().toString ();
				} catch (final Exception e) {
					_log (Utils.Exp2Str (1092,e));
					return e.toString ();
				}
			}
			void onDaylyAlertChanged () {
				// If the stored alert time of day is within 15 minutes (900000 ms) of the previous
				// daily alert time, the day part is kept and the new daily time is applied; e.g.
				// an alert at 09:05 with a previous daily time of 09:00 qualifies, while one at
				// 09:20 does not.
				if (Math.abs (getAlertTime () % 86400000L - Utils.timeToMs (SP.prevDaylyAlert.get ()) % 86400000L ) <= 900000L ) {
					setAlertTime (getAlertTime () - getAlertTime () % 86400000L - Utils.getDaylyAlertMs ());
				}
				// Auto alerts are always re-snapped through Utils.getAlertTime, even when the
				// 15-minute check above did not match.
				if (isAuto ())  {
					final long newAlertTime = Utils.getAlertTime (getAlertInfo ().alertTime);
					getAlertInfo ().setMs ("onDaylyAlertChanged",newAlertTime);
				}
			}
			public boolean isAuto () {
				if (getAlertInfo () == null) return false;
				return  getAlertInfo ().a;
			}
			public boolean isActive () {
				final AlertInfo alertInfo = getAlertInfo ();
				if (alertInfo == null) return false;
				if (getAlertTime () <= 0)  return false;
				// daysAgo is negative for future alerts; an alert further ahead than
				// DAYS_AGO_ALERT_VALID_BUG days is reported as a warning and treated as inactive.
				final long days_ago = new Utils.MyDate (getAlertTime ()).daysAgo ();
				try {
					if (Config.DAYS_AGO_ALERT_VALID_BUG > 0 && -days_ago > Config.DAYS_AGO_ALERT_VALID_BUG) {
						Analytics.send (Analytics.Category.Warn,new Analytics.Params ().set ("DaysAgo",Long.valueOf (days_ago)).set ("Title",getTitle ()).set ("PopupdTitle",getPopupdTitle ()));
						return false;
					}
				} catch (final Exception e) { _log (Utils.Exp2Str (1030,e));}
				// Active means the alert time has already passed.
				return getAlertTime () < Utils.getCurDate ().getTime ();
			}
			void delay (final Utils.BEvent event, final long time_diff, final int string_id , final boolean do_set, final String newcomment) {
				delay (event, time_diff, S.g (string_id),do_set,newcomment);
			}
			void cancelAlert () {
				getAlertInfo ().delay (-1,false);
			}

			void delay (final long time_diff) {
				getAlertInfo ().delay (time_diff, true);
			}
			void delay (final Utils.BEvent event, final long time_diff, final String message, final boolean do_set, final String newcomment) {
				getAlertInfo ().delay (time_diff, do_set);
				setComment (newcomment);
				final String msg = getAlertInfo ().alertTime > 0 ? S.g (R.string.postponed2_to_0,Utils.msecToFullDateStr (getAlertInfo ().alertTime)) : message;
				Toast.makeText (Utils.getContext (),msg, 0).show ();
				event.exec (true);
			}

			SingleChoiceDialog showDialog (final boolean alertinfo_view_mode, final Utils.BEvent event) {
				return showDialog (null,alertinfo_view_mode,event);
			}

			SingleChoiceDialog showDialog (final SingleChoiceDialog.PreCreateHndl preCreateHndl, final boolean alertinfo_view_mode, final Utils.BEvent event) {
				final LayoutInflater inflater = LayoutInflater.from (MainActivity.getInst ());
				final View dialogview = inflater.inflate (R.layout.alert_comment, null);
				final EditText comment_et = dialogview.findViewById (R.id.comment_et);
				// tmpComment keeps unsaved text across the dialog being reopened from sub-dialogs,
				// so it is taken before the stored comment.
				if (tmpComment != null) {
					comment_et.setText (tmpComment);
				} else {
					final String cmnt = getComment (true);
					if (cmnt != null && !cmnt.isEmpty ()) {
						comment_et.setText (cmnt);
					}
					tmpComment = comment_et.getText ().toString ();
				}
				final String date_comment = getAlertInfo ().getInDaysTitle ();
				final
				SingleChoiceDialog singleChoiceDialog  = new
				SingleChoiceDialog (new Analytics.CatStr ("inDays"),is_new_alert ? S.g (R.string.new_alert) : date_comment, getPopupdTitle ());
				comment_et.setOnFocusChangeListener (new View.OnFocusChangeListener () {
					@Override
					public void onFocusChange (final View v, final boolean hasFocus) {
						final ListView lv = 	(ListView) singleChoiceDialog._alertDialog.findViewById (R.id.single_choice_lv);
						if (hasFocus) {
							// While focused, the options list is hidden only for comments of two
							// or more lines; a single-line comment keeps the list visible.
							if (comment_et.getText ().toString ().split ("[\\n\\r]").length < 2) return;
							lv.setVisibility (View.GONE);
						} else {
							lv.setVisibility (View.VISIBLE);
						}
					}
				});
				comment_et.addTextChangedListener (new Utils.MyTextWatcher () {
					@Override public void afterTextChanged (final Editable s) {
						tmpComment = comment_et.getText ().toString ();
						final ListView lv = (ListView) singleChoiceDialog._alertDialog.findViewById (R.id.single_choice_lv);
						// hide the options list while the comment spans several lines
						if (comment_et.getText ().toString ().split ("[\\n\\r]").length < 2) lv.setVisibility (View.VISIBLE);
						else lv.setVisibility (View.GONE);

					}
				});
				comment_et.setOnKeyListener (new View.OnKeyListener () {
					@Override 	public
					boolean onKey (final View v, final int keyCode, final KeyEvent event) {
						// Back only drops focus from the comment, which makes the options list
						// visible again, and the key is consumed so the dialog stays open.
						if (event.getKeyCode () == KeyEvent.KEYCODE_BACK) {
							comment_et.clearFocus ();
							return true;
						}
						return false;
					}
				});
				class MakeContactInfo {
					int getLvl () {return 0;}
					String getName()   {return null;}
					String rmvKey()   {return null;}
				}
				// Contacts are keyed by normalized phone, so a tenant with the same number as an
				// external contact replaces it, and that removes the "remove" option.
				final Map<String,MakeContactInfo> M =  new HashMap<> ();
				final Map <String,String> extTelephons = getExtContacts ();
				if (extTelephons != null) {
					for (final String name : extTelephons.keySet ()) {
						final String normPhone = Utils.phone2norm (extTelephons.get (name));
						// lvl records insertion order; the order weight 1/(1+lvl) puts earlier
						// contacts higher, e.g. 1.0, 0.5, 0.33.
						final int ll = M.size ();
						M.put (normPhone, new MakeContactInfo () {
							final int lvl = ll;
							@Override public String getName () { return name; }
							@Override public String rmvKey () { return name; }
							@Override public int getLvl () { return lvl; }
						});
					}
				}

				final List<Tenant.Ditail> ts = getCurTenantDitales ();
				if (ts != null ) {
					for (int i =0; i < ts.size (); i++) {
						final Tenant.Ditail tenant = ts.get (i);
						String  normPhone =tenant.getNormPhone ();
						if (normPhone == null) normPhone = tenant.getBackNormPhone ();
						// A tenant with no phone is kept only when first, so at most one contact
						// sits under a null or empty key.
						if (normPhone == null || normPhone.length () == 0 ) {
							if (i > 0) continue;
						}
						final int ll = M.size ();
						M.put (normPhone,  new MakeContactInfo () {
							final int lvl = ll;
							@Override public String getName () { return tenant.getName (); }
							@Override public int getLvl () { return lvl; }
						});
					}
				}
				for (final String number : M.keySet ()) {
					final MakeContactInfo tenant = M.get (number);
					final String name = tenant.getName ();
					// Weights are offset per group: remove options get 10 plus the weight and
					// contact options get 90 plus the weight, so contact options rank just above
					// the fixed 90 ones.
					final double no_number_ord = 1.0 / (1+ tenant.getLvl ());
					if (tenant.rmvKey () != null)
						singleChoiceDialog.addOpt1 (singleChoiceDialog.new
						Opt (S.g (R.string.remove_0,name)){
							@Override
							void onClick () {
								rmvContact (tenant.rmvKey ());
								// The dialog is rebuilt after each sub-action so the contact list
								// reflects the change.
								showDialog (alertinfo_view_mode,event);
							}
						}).setLvl (no_number_ord + 10.0).setCat ("remove");
					final String number1 = number;
					singleChoiceDialog.addOpt1 (singleChoiceDialog.new Opt (
					 S.g (R.string.make_conntact_with,name)
					) {
						@Override
						void onClick () {
							Utils.show_make_conntact (name,number1,new Utils.BEvent () {
								public void exec (final boolean is_ok) {
									showDialog (alertinfo_view_mode,event);
								}
							});
						}
					}).setLvl (no_number_ord + 90.0).setRadioMode ().setCat ("make_conntact");
				}
				singleChoiceDialog.addOpt1 (singleChoiceDialog.new Opt (S.g (R.string.add_contact)) {
					@Override  	void onClick () {
						Utils.showAlertAddPhoneNumber (AlertHndl.this, new Utils.BEvent () {
							@Override
							public void exec (boolean is_ok) {
								showDialog (alertinfo_view_mode,event);
							}
						});
					}
				}).setLvl (isAuto () || M.size () > 0 ? 5.0 : 90.0).setRadioMode ().setCat ("add_contact");

				comment_et.addTextChangedListener (new Utils.MyTextWatcher () {
					@Override public void afterTextChanged (final Editable s) {
						final  String comment = comment_et.getText ().toString ().trim ();
						// OK needs a non-blank comment unless the alert is auto.
						singleChoiceDialog.setOkEnabled (isAuto ()|| comment.length () > 0);
					}
				});
				singleChoiceDialog.dialogview = dialogview;
				singleChoiceDialog.analyticsVars.put ("Comment",comment_et.getText ().toString ());
				final Utils.GetStr getStr  = new Utils.GetStr () { @Override public String get () { return comment_et.getText ().toString ().trim (); } };
				class DelayOpt {
					public DelayOpt (final long ms, final int tit_id, final double ord,final boolean is_set) {
						this.tit_id = tit_id;
						this.ms = ms;
						this.ord = ord;
						this.is_set = is_set;
					}
					final int tit_id	;
					final long	ms;
					final double ord;
					final boolean is_set;
				}
				final List <DelayOpt> delayOpts = new LinkedList<> ();
				delayOpts.add (new DelayOpt (10800000L,		R.string.post_3_hours, 50,false));
				delayOpts.add (new DelayOpt (86400000L,		R.string.post_tomorrow, 110,false));
				delayOpts.add (new DelayOpt (604800000L,		R.string.post_week ,20,false));
				// Month options hold an absolute time computed once, when the dialog is built, not
				// an offset; is_set marks them.
				delayOpts.add (new DelayOpt (new Utils.MyDate ().addMonths (1).getTimeInMillis (), R.string.post_month, 19,true));
				delayOpts.add (new DelayOpt (new Utils.MyDate ().addMonths (2).getTimeInMillis (), R.string.post_2month, 18,true));
				if (getAlertInfo ().isAuto ()) {
					// -1 means ignore; delay with a negative time cancels the alert, as
					// cancelAlert does.
					delayOpts.add (new DelayOpt (-1, R.string.ignor, 80,false));
				}
				singleChoiceDialog.addNegativeButton = true;
				singleChoiceDialog.onCancelEvent = new Utils.BEvent () {
					@Override
					public void exec (final boolean is_ok) {
						// Cancelling a new alert clears its comment, so any text typed before the
						// cancel is discarded.
						if (is_new_alert) setComment ("");
						event.exec (is_ok);
					}
				};
				SingleChoiceDialog.Opt def = null;
				for (int i = 0; i <  delayOpts.size (); i++) {
					final DelayOpt delayOpt = delayOpts.get (i);
					// With a future or set alert, "tomorrow" is preselected; otherwise the ignore
					// option (ms <= 0) is.
					final boolean is_default = getAlertTime () > 0 ?
					delayOpt.ms == 86400000L :
					delayOpt.ms <= 0;
					final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (delayOpt.tit_id){
						@Override  	void onClick () {
							// month options are absolute dates snapped to the daily alert time
							final long ms = delayOpt.is_set ? delayOpt.ms / 86400000L * 86400000L  + Utils.getDaylyAlertMs () : delayOpt.ms;
							delay (event,ms, delayOpt.tit_id, delayOpt.is_set,getStr.get ());
						}
					});
					if (is_default) def = opt;
					opt.setLvl (delayOpt.ord);
					opt.setCat ("delayOpt");
					opt.setRadioMode ();
				}
				final long  prev_alert_default_date = Utils.getCurTimeMs () + Config.SHOW_CUR_ALERT_DIFF_TIME;
				// An alert further ahead than SHOW_CUR_ALERT_DIFF_TIME gets a "keep current date"
				// option that saves only the comment; it becomes the default, overriding the one
				// above.
				if (getAlertTime ()  > prev_alert_default_date) {
					final String d = getDateTvTxt ();
					final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (true, singleChoiceDialog.new Opt (d){
						@Override  	void onClick () {
							getAlertInfo ().comment = getStr.get ();
							event.exec (true);
						}
					});
					def = opt;
					opt.setLvl (120);
					opt.setCat ("default");
				}
				singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.postponed_to_hour){
					@Override  	void onClick () {
						final Utils.StartTimePicker startTimePicker =	new Utils.StartTimePicker (getOptName ()){
							@Override void onCancel () {
								showDialog (alertinfo_view_mode,event);
							}
							@Override void onTimeSet (final TimePicker view, final String start_time) {
								// The chosen hour and minute are applied to today's date, taken
								// from limit_min_time, so the picked time falls on the current
								// day.
								final Date d = new Date (limit_min_time);
								d.setHours (view.getCurrentHour ());
								d.setMinutes (view.getCurrentMinute ());

								delay (event,d.getTime (), "", true, getStr.get ());
							}
						};
						startTimePicker.no_clear = true;
						startTimePicker.no_now = true;
						startTimePicker.limit_min_time = Utils.getCurTimeMs ();
						startTimePicker.show ();
					}
				}).setLvl (41).setRadioMode ().setCat ("postponed_to_hour");
				if (Config.POSTPONED_TO_LATER_DATE_CALANDER) singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.postponed_to__){
					@Override  	void onClick () {
						final Utils.MyDate cal = new Utils.MyDate (getAlertInfo ().alertTime);

						final CaldroidFragment1 caldroidFragment = new CaldroidFragment1 ();
						caldroidFragment.onCancelFunc = new Runnable () {
							@Override public void run () {
								showDialog (alertinfo_view_mode,event);
								// onCancelFunc runs from the fragment's onCancel, after
								// super.onCancel, and reopens the main dialog.
								caldroidFragment.getDialog ().dismiss ();
							}
						};
						final Bundle args = new Bundle ();
						args.putString (CaldroidFragment.DIALOG_TITLE,S.g (R.string.postponed_to__));
						args.putInt (CaldroidFragment.MONTH,cal.getMonth ());
						args.putInt (CaldroidFragment.YEAR,cal.getYear ());
						caldroidFragment.setArguments (args);
						caldroidFragment.setTextColorForDate (Utils.getRedColor (),new Date (cal.getTimeInMillis ()));
						caldroidFragment.setCaldroidListener (new CaldroidListener () {
							@Override
							public void onSelectDate (final Date date, final View view) {
								// The picked date is midnight, so the daily alert offset is added
								// to fire at the usual time.
								delay (event, date.getTime () + Utils.getDaylyAlertMs (),"", true, getStr.get ());
								caldroidFragment.getDialog ().dismiss ();
							}
						});
						caldroidFragment.show (MainActivity.getInst ().getSupportFragmentManager (), "CALDROID_DIALOG_FRAGMENT");
					}
				}).setLvl (40).setRadioMode ().setCat ("postponed_to");
				singleChoiceDialog.addOpt ( singleChoiceDialog.new Opt (R.string.postponed_to_date_time){ @Override  	void onClick () {
					new Utils.StartDateTimePicker (getAlertInfo ().alertTime, name,true) {
						@Override
						void onCancel (final String date_str) {
							showDialog (alertinfo_view_mode,event);
						}
						@Override
						void onOk (final Date d) {
							delay (event, d.getTime (), "", true, getStr.get ());
						}

					}.show ();
				}
			}).setLvl (41).setRadioMode ().setCat ("date_time");
				singleChoiceDialog.addOpt (
				singleChoiceDialog.new Opt (S.g (R.string.postponed_to_0__)){
					@Override  	void onClick () {
						// weekday name of each offered date
						final Utils.PerThreadFormatter dayFormater = new Utils.PerThreadFormatter ("EEEE");
						final SingleChoiceDialog singleChoiceDialog = 		new SingleChoiceDialog (
						new Analytics.CatStr ("postponed_to"),getOptName ()) ;
						singleChoiceDialog.onCancelEvent =        new Utils.BEvent () {
							@Override
							public void exec (final boolean is_ok) {
								showDialog (alertinfo_view_mode,event);
							}
						};
						final String pattern = Utils.get_cur_localized_date_pattern ();
						final  Utils.PerThreadFormatter dateFormater = new Utils.PerThreadFormatter (pattern);
						boolean is_first = true;
						for (int i = 1; i <= Config.POST_TO_DAYS_NUM; i++) {
							final Date date = new Date ();
							// Each of the next POST_TO_DAYS_NUM days is passed through
							// Utils.getAlertTime so it fires at the alert time; the negative order
							// keeps them in date order.
							date.setTime (Utils.getAlertTime (date.getTime () + i * 86400000L));
							final String all = String.format ("%s (%s)",dayFormater.format (date),	dateFormater.format (date));
							final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (is_first, singleChoiceDialog.new Opt (all){
								@Override  	void onClick () {
									delay (event,date.getTime (),"",true, getStr.get ());
								}
							});
							opt.setLvl (-i).setCat ("day_num"+i);
							is_first = false;
						}
						singleChoiceDialog.show ();
					}
				}).setLvl (30).setRadioMode ().setCat ("to_day");

				// Only manual alerts can be deleted; auto alerts are recreated, so they get
				// "ignore" instead.
				if (!getAlertInfo ().isAuto ()) {
					singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.del){
						@Override  	void onClick () {
							rmvAlertInfo ();
							event.exec (true);
						}
					}).setLvl (80).setCat ("del");
				}
				if (alertinfo_view_mode) {
					singleChoiceDialog.cancelable = true;
				} else {
					if (getTenantName () != null) {
						Utils.getContactNumber (getTenantName (true) );
					}

					if (getAlertInfo ().isAuto ()) {
						final Pair payEvent = getPayEvent ();
						if (payEvent != null) {
							final long daysAgo = daysAgo ();
							// The payment action is preselected when the alert is due or was at
							// most DAYS_AUTO_ALERT_SET_DEFAULT days ago, and it is then also
							// ranked highest at 150.
							final boolean is_enable = (isActive () || daysAgo <= Config.DAYS_AUTO_ALERT_SET_DEFAULT);
							singleChoiceDialog.addOpt (is_enable,singleChoiceDialog.new Opt ((String) payEvent.second){
								@Override   	void onClick () {
									((Utils.Event) payEvent.first).exec ();
								}
							}).setLvl (is_enable ? 150 : 100).setCat ("del");
						}
					}
				}
				singleChoiceDialog.string_cancel = is_new_alert ? R.string.cancel : R.string.not_now;
				if (def != null) singleChoiceDialog.setDefault (def);
				singleChoiceDialog.preCreateHndl = preCreateHndl;
				singleChoiceDialog.show ();
				// This runs after show() so that it overrides the OK state set during dialog
				// creation; a new alert cannot be confirmed with a blank comment.
				if (is_new_alert) singleChoiceDialog.setOkEnabled (tmpComment == null || tmpComment.trim ().length () > 0);
				return singleChoiceDialog;
			}
			public long daysAgo  () {
				return  new Utils.MyDate (getAlertTime ()).daysAgo ();
			}
		}


	}
}
