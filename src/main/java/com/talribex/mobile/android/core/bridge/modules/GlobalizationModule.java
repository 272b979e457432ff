/*
 * Answers globalization queries made through the bridge: execute takes a function name and JSON
 * parameters, moves the work onto the bridge's thread pool, and dispatches by name to one handler
 * per operation. Handlers parse the JSON, read the device's default locale and time zone through
 * java.text, java.util and Android's formatting helpers, and report a JSON result string or an
 * error code through the listener, keyed by the call id. The date handlers share getDatePattern,
 * which turns a format length and selector into a pattern, and the number handlers share
 * getNumberFormatInstance. getOptions and getOptionsForNumber check the "options" object and
 * return null for any value outside their accepted set, which callers report as WRONG_PARAMETERS.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalizationModule implements RBCModule {

	/**
	 * These strings serve two roles: some are JSON keys read from parameters or written to results
	 * (type, options, value, date), others are the exact option values the validators accept
	 * (short, long, days, months), and the rest are the function names execute matches.
	 */
	public static final String SHORT = "short";

	public static final String LONG = "long";

	public static final String DAYS = "days";

	public static final String ITEM = "item";

	public static final String MONTHS = "months";

	private static final String ERROR_WRONG_PARAMETERS = "Wrong parameters";

	public static final String WIDE = "wide";

	public static final String NARROW = "narrow";

	public static final String DECMIAL = "wide";

	public static final String PERCENT = "percent";

	public static final String CURRENCY = "currency";

	public static final String TYPE = "type";

	public static final String SELECTOR = "selector";

	public static final String FORMAT_LENGTH = "formatLength";

	public static final String NUMBER_PATTERN = "getNumberPattern";

	public static final String NUMBER_TO_STRING = "numberToString";

	public static final String STRING_TO_NUMBER = "stringToNumber";

	public static final String NUMBER_STRING = "numberString";

	public static final String FULL = "full";

	public static final String DATE_NAMES = "getDateNames";

	public static final String FIRST_DAY_OF_WEEK = "getFirstDayOfWeek";

	public static final String MEDIUM = "medium";

	public static final String STRING_TO_DATE = "stringToDate";

	public static final String IS_DAYLIGHT_SAVINGSTIME = "isDayLightSavingsTime";

	public static final String DATE_STRING = "dateString";

	public static final String DATE_AND_TIME = "date and time";

	public static final String DATE_TO_STRING = "dateToString";

	public static final String DATE_PATTERN = "getDatePattern";

	public static final String CURRENCY_CODE = "currencyCode";

	public static final String STRING = "string";

	public static final String NUMBER = "number";

	public static final String GET_CURRENCY_PATTERN = "getCurrencyPattern";

	public static final String OPTIONS = "options";

	public static final String DATE = "date";

	public static final String TIME = "time";

	public static final String VALUE = "value";

	public static final String LOCALE_NAME = "getLocaleName";

	public static final String PREFERRED_LANGUAGE = "getPreferredLanguage";

	/**
	 * Used only to reach the thread pool that every call runs on; the module keeps no other state,
	 * so handlers can run concurrently.
	 */
	private final RBCAndroidBridgeInterface rbc;

	public GlobalizationModule(RBCAndroidBridgeInterface rbc) {
		this.rbc = rbc;
	}

	/**
	 * The lifecycle callbacks below are empty because nothing is held between calls that would
	 * need starting, pausing or releasing.
	 */
	@Override
	public void onStartActivity(Context context) {

	}

	@Override
	public void onStopActivity(Context context) {

	}

	@Override
	public void onActivityResult(Context context, int requestCode,
			int resultCode, Intent data) {

	}

	@Override
	public void onResumeActivity(Context context) {

	}

	@Override
	public void onPauseActivity(Context context) {

	}

	@Override
	public void onDestroy(Context context) {

	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	@Override
	public void stopTasks(Context context) {

	}

	public static String getModuleName() {
		return "globalization";
	}

	/**
	 * Returns at once; the handler runs later on a pool thread and answers through
	 * executionListener, so callers must not expect a result before this method returns.
	 */
	@Override
	public void execute(final Context context, String cmdClass,
			final String functionName, final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		rbc.getThreadPool().execute(new ModuleOperation(callId, null) {

			@Override
			public void run() {
				// Names are matched exactly and case-sensitively against the constants; any other
				// name gets FUNCTION_NOT_SUPPORTED.
				if (PREFERRED_LANGUAGE.equals(functionName)) {
					preferredLanguage(callId, jsonParameters, executionListener);
				} else if (LOCALE_NAME.equals(functionName)) {
					localeName(callId, jsonParameters, executionListener);
				} else if (DATE_TO_STRING.equals(functionName)) {
					dateToString(context, callId, jsonParameters,
							executionListener);
				} else if (STRING_TO_DATE.equals(functionName)) {
					stringToDate(context, callId, jsonParameters,
							executionListener);
				} else if (DATE_PATTERN.equals(functionName)) {
					datePattern(context, callId, jsonParameters,
							executionListener);
				} else if (DATE_NAMES.equals(functionName)) {
					dateNames(callId, jsonParameters, executionListener);
				} else if (IS_DAYLIGHT_SAVINGSTIME.equals(functionName)) {
					daylightSavingTime(callId, jsonParameters,
							executionListener);
				} else if (FIRST_DAY_OF_WEEK.equals(functionName)) {
					firstDayOfWeek(callId, jsonParameters, executionListener);
				} else if (NUMBER_TO_STRING.equals(functionName)) {
					numberToString(callId, jsonParameters, executionListener);
				} else if (STRING_TO_NUMBER.equals(functionName)) {
					stringToNumber(callId, jsonParameters, executionListener);
				} else if (NUMBER_PATTERN.equals(functionName)) {
					numberPattern(callId, jsonParameters, executionListener);
				} else if (GET_CURRENCY_PATTERN.equals(functionName)) {
					currencyPattern(callId, jsonParameters, executionListener);
				} else {
					if (executionListener != null) {
						executionListener.error(callId,
								"Function not supported",
								ErrorCodes.FUNCTION_NOT_SUPPORTED);
					}
				}
			}
		});

	}

	/**
	 * Starts from the default locale's currency format, swaps in the requested currency, and
	 * reports its pattern, ISO code, minimum fraction digits and separators. With empty
	 * jsonParameters, parameters stays null and the has call throws, which the catch turns into
	 * WRONG_PARAMETERS, so a currencyCode is in effect required.
	 */
	private void currencyPattern(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		JSONObject obj = new JSONObject();
		JSONObject parameters = null;

		try {
			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}
			String code = null;
			if (parameters.has(CURRENCY_CODE)) {
				code = parameters.getString(CURRENCY_CODE);
			}

			// Pattern
			DecimalFormat fmt = (DecimalFormat) DecimalFormat
					.getCurrencyInstance(Locale.getDefault());

			// A missing code (null) or an unknown code makes getInstance throw; both end in the
			// catch and report WRONG_PARAMETERS.
			Currency currency = Currency.getInstance(code);
			// setCurrency also applies the currency's default fraction digits, so "JPY" reports
			// fraction 0 and "USD" reports 2.
			fmt.setCurrency(currency);

			obj.put("pattern", fmt.toPattern());
			obj.put("code", currency.getCurrencyCode());
			obj.put("fraction", fmt.getMinimumFractionDigits());
			// Rounding is reported as a fixed 0 for every currency.
			obj.put("rounding", 0);
			obj.put("decimal",
					String.valueOf(fmt.getDecimalFormatSymbols()
							.getDecimalSeparator()));
			obj.put("grouping",
					String.valueOf(fmt.getDecimalFormatSymbols()
							.getGroupingSeparator()));
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}

	}

	/**
	 * Reports the pattern and symbols of the default locale's plain number format, or of its
	 * currency or percent format when options.type asks for one. A missing parameters object or
	 * missing options yields an empty map, so the plain decimal pattern is returned; "decimal"
	 * also leaves the defaults in place.
	 */
	private void numberPattern(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		JSONObject obj = new JSONObject();

		try {
			JSONObject parameters = null;
			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			DecimalFormat fmt = (DecimalFormat) DecimalFormat
					.getInstance(Locale.getDefault());
			// For the plain format the reported symbol is the decimal separator; the branches
			// below replace it with the currency symbol or the percent sign.
			String symbol = String.valueOf(fmt.getDecimalFormatSymbols()
					.getDecimalSeparator());
			Map<String, String> options = getOptionsForNumber(parameters);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, ERROR_WRONG_PARAMETERS,
							ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}
			String fmtOpt = options.get(TYPE);
			if (CURRENCY.equalsIgnoreCase(fmtOpt)) {
				fmt = (DecimalFormat) DecimalFormat
						.getCurrencyInstance(Locale.getDefault());
				// This is the symbol of the locale's own default currency, not of any currency
				// code sent by the caller.
				symbol = fmt.getDecimalFormatSymbols().getCurrencySymbol();
			} else if (PERCENT.equalsIgnoreCase(fmtOpt)) {
				fmt = (DecimalFormat) DecimalFormat
						.getPercentInstance(Locale.getDefault());
				symbol = String.valueOf(fmt.getDecimalFormatSymbols()
						.getPercent());
			}

			obj.put("pattern", fmt.toPattern());
			obj.put("symbol", symbol);
			obj.put("fraction", fmt.getMinimumFractionDigits());
			obj.put("rounding", 0);
			obj.put("positive", fmt.getPositivePrefix());
			obj.put("negative", fmt.getNegativePrefix());
			obj.put("decimal",
					String.valueOf(fmt.getDecimalFormatSymbols()
							.getDecimalSeparator()));
			obj.put("grouping",
					String.valueOf(fmt.getDecimalFormatSymbols()
							.getGroupingSeparator()));
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Validates options.type inline instead of through getOptionsForNumber: a non-object options
	 * is rejected, but a non-string type is ignored and parsing falls back to the plain format.
	 * Empty parameters or a missing numberString make the getString call below throw, which the
	 * catch reports as WRONG_PARAMETERS.
	 */
	private void stringToNumber(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();
		JSONObject parameters = null;

		try {

			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			String type = null;
			if (parameters != null && parameters.has(OPTIONS)) {
				Object options = parameters.get(OPTIONS);
				if (options != null) {
					if (options instanceof JSONObject) {
						if (((JSONObject) options).has(TYPE)) {
							Object o = ((JSONObject) options).get(TYPE);
							if (o instanceof String) {
								type = (String) o;
								// Only the exact lowercase values decimal, percent and currency
								// pass, although getNumberFormatInstance itself would match them
								// ignoring case.
								if (!"decimal".equals(type)
										&& !PERCENT.equals(type)
										&& !CURRENCY.equals(type)) {
									executionListener
											.error(callId,
													ERROR_WRONG_PARAMETERS,
													ErrorCodes.WRONG_PARAMETERS);
									return;

								}
							}
						}
					} else {
						executionListener.error(callId,
								ERROR_WRONG_PARAMETERS,
								ErrorCodes.WRONG_PARAMETERS);
						return;
					}
				}
			}
			String stringValue = parameters.getString(NUMBER_STRING);
			DecimalFormat fmt = getNumberFormatInstance(type);

			// parse reads from the start of the string and stops at the first character it cannot
			// use, giving a Long when the value is whole and fits, otherwise a Double; with a
			// percent format "50%" becomes 0.5. Text with no parseable prefix throws
			// ParseException and ends as WRONG_PARAMETERS.
			Number value = fmt.parse(stringValue);

			obj.put(VALUE, value);
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Formats the JSON number with the format chosen by options.type and returns the text. The
	 * number is read as a raw Object, so a JSON string value makes format throw and reports
	 * WRONG_PARAMETERS; with empty parameters the options map is empty but parameters.get then
	 * throws and is reported the same way.
	 */
	private void numberToString(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();
		JSONObject parameters = null;

		try {

			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}
			Map<String, String> options = getOptionsForNumber(parameters);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, ERROR_WRONG_PARAMETERS,
							ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}
			String type = options.get(TYPE);
			Object numberValue = parameters.get(NUMBER);
			DecimalFormat fmt = getNumberFormatInstance(type);
			// Example: number 0.256 with type percent uses a format with no fraction digits, so
			// 25.6 is rounded and the result is "26%" with a locale such as en_US.
			String value = fmt.format(numberValue);

			obj.put(VALUE, value);
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Parameters are ignored; the value is a Calendar day constant from 1 for Sunday to 7 for
	 * Saturday, so a locale whose week starts on Monday reports 2.
	 */
	private void firstDayOfWeek(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();

		try {

			Calendar c = Calendar.getInstance(Locale.getDefault());
			int value = c.getFirstDayOfWeek();
			obj.put(VALUE, value);
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Reads date as milliseconds since the epoch and reports whether the device's current time
	 * zone is in daylight time at that instant. A missing date, a value getLong cannot read, or
	 * any other exception all fall through to the single error call at the end.
	 */
	private void daylightSavingTime(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();
		JSONObject parameters = null;

		try {

			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			if (parameters != null && parameters.has(DATE)) {
				long dateValue = parameters.getLong(DATE);
				Date date = new Date(dateValue);
				// Time.getCurrentTimezone gives the device zone ID; TimeZone.getTimeZone falls
				// back to GMT for an ID it does not know, which never reports daylight time.
				TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
				boolean dst = tz.inDaylightTime(date);
				obj.put("dst", dst);
				executionListener.result(callId, true, obj.toString());
				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		executionListener.error(callId, ERROR_WRONG_PARAMETERS,
				ErrorCodes.WRONG_PARAMETERS);
	}

	/**
	 * Reports the language's display name in the default locale, such as "English", not a language
	 * code; failures use the PARSING code with an empty message.
	 */
	private void preferredLanguage(final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(VALUE, Locale.getDefault().getDisplayLanguage().toString());
			executionListener.result(callId, true, obj.toString());
		} catch (Exception e) {
			executionListener.error(callId, "",
					ErrorCodes.PARSING);
		}

	}

	/**
	 * Locale.toString gives the language and country joined by an underscore, such as "en_US".
	 */
	private void localeName(final String callId, final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(VALUE, Locale.getDefault().toString());
			executionListener.result(callId, true, obj.toString());
		} catch (Exception e) {
			executionListener.error(callId, "",
					ErrorCodes.PARSING);
		}
	}

	/**
	 * Returns the default locale's month or weekday names in calendar order, chosen by
	 * options.item and options.type as checked by getOptions. Absent options give long month
	 * names.
	 */
	private void dateNames(final String callId, final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		try {

			JSONObject parameters = null;
			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}
			JSONObject obj = new JSONObject();
			JSONArray value = new JSONArray();
			Map<String, Integer> namesMap;
			List<String> namesList = new ArrayList<String>();
			int type = 0;
			int item = 0;

			Map<String, String> options = getOptions(parameters);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, ERROR_WRONG_PARAMETERS,
							ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}
			String typeString = options.get(TYPE);
	        if(typeString != null) {
	            if(NARROW.equalsIgnoreCase(typeString)) {
	                type += 1;
	            }
	        }

			String itemString = options.get(ITEM);
			if (itemString != null) {
				if (DAYS.equalsIgnoreCase(itemString)) {
					item += 10;
				}
			}
			// Tens digit selects days over months, units digit selects narrow over wide
			int method = item + type;
			// Traced values: 0 (months, wide or absent) gives long month names such as "January";
			// 1 (months, narrow) gives Calendar.SHORT names such as "Jan"; 10 (days, wide) gives
			// "Sunday"; 11 (days, narrow) gives "Sun". For example item "days" and type "narrow"
			// add up to 10 + 1 = 11.
			if (method == 1) {
				namesMap = Calendar.getInstance().getDisplayNames(
						Calendar.MONTH, Calendar.SHORT,
						Locale.getDefault());

			} else if (method == 10) {
				namesMap = Calendar.getInstance().getDisplayNames(
						Calendar.DAY_OF_WEEK, Calendar.LONG,
						Locale.getDefault());
			} else if (method == 11) {
				namesMap = Calendar.getInstance().getDisplayNames(
						Calendar.DAY_OF_WEEK, Calendar.SHORT,
						Locale.getDefault());
			} else {
				namesMap = Calendar.getInstance().getDisplayNames(
						Calendar.MONTH, Calendar.LONG,
						Locale.getDefault());
			}

			// getDisplayNames maps each name to its field value with no defined order, and may
			// return null when the locale has no names, in which case this loop throws and the
			// catch reports WRONG_PARAMETERS.
			for (String name : namesMap.keySet()) {
				namesList.add(name);
			}

	            // Sorting by field value restores calendar order: months run from value 0
	            // (January) upward, and weekdays from 1 (Sunday) to 7 whatever the locale's first
	            // day of the week.
	            Collections.sort(namesList, new Comparator<String>() {

	                @Override
	                public int compare(String name, String otherName) {
	                    return namesMap.get(name).compareTo(namesMap.get(otherName));
	                }
	            });

			for (int i = 0; i < namesList.size(); i++) {

				value.put(namesList.get(i));

			}

			obj.put(VALUE, value);
			executionListener.result(callId, true, obj.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Reports the whole object from getDatePattern (pattern, timezone, utc_offset, dst_offset) for
	 * the requested length and selector. Only a JSONException is turned into WRONG_PARAMETERS
	 * here, and nothing is reported when the listener is null.
	 */
	private void datePattern(Context context, final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		JSONObject parameters = null;

		try {

			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			Map<String, String> options = getOptions(parameters);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, ERROR_WRONG_PARAMETERS,
							ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}
			JSONObject pattern = getDatePattern(context,
					options.get(FORMAT_LENGTH), options.get(SELECTOR));
			if (pattern != null && executionListener != null) {
				executionListener.result(callId, true, pattern.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();

			executionListener.error(callId, ERROR_WRONG_PARAMETERS,
					ErrorCodes.WRONG_PARAMETERS);
		}
	}

	/**
	 * Parses dateString with the pattern that getDatePattern builds from options and returns its
	 * fields as seen in the device's default time zone. A dateString that is not a string is
	 * rejected at once; a missing one, empty parameters, or text the pattern cannot parse all end
	 * at the shared error call after the try.
	 */
	private void stringToDate(Context context, final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener listener) {

		JSONObject parameters = null;
		try {
			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			if (parameters != null && parameters.has(DATE_STRING)) {
				Object o = parameters.get(DATE_STRING);
				if (o instanceof String) {

					String dateString = parameters.getString(DATE_STRING);
					Map<String, String> options = getOptions(parameters);
					if (options == null) {
						if (listener != null) {
							listener.error(callId, ERROR_WRONG_PARAMETERS,
									ErrorCodes.WRONG_PARAMETERS);
						}
						return;
					}
					JSONObject obj = new JSONObject();
					// SimpleDateFormat built from a pattern alone uses the default locale and
					// default time zone, so parsing and the field split below agree on the zone.
					DateFormat fmt = new SimpleDateFormat(getDatePattern(
							context, options.get(FORMAT_LENGTH),
							options.get(SELECTOR)).getString("pattern"));
					Date date = fmt.parse(dateString);

					// A Time built with no zone uses the default zone; month is zero-based, so
					// March comes back as 2, and millisecond is reported as a fixed 0 because the
					// pattern carries none.
					Time time = new Time();
					time.set(date.getTime());
					obj.put("year", time.year);
					obj.put("month", time.month);
					obj.put("day", time.monthDay);
					obj.put("hour", time.hour);
					obj.put("minute", time.minute);
					obj.put("second", time.second);
					obj.put("millisecond", 0L);

					listener.result(callId, true, obj.toString());
					return;
				} else {
					if (listener != null) {
						listener.error(callId, ERROR_WRONG_PARAMETERS,
								ErrorCodes.WRONG_PARAMETERS);
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.error(callId, ERROR_WRONG_PARAMETERS,
				ErrorCodes.WRONG_PARAMETERS);
	}

	/**
	 * Formats date, given as milliseconds since the epoch, with the pattern getDatePattern builds
	 * from options. Any failure inside the inner try, and a missing date or empty parameters,
	 * reach the single error call at the end.
	 */
	private void dateToString(Context context, final String callId,
			final String jsonParameters,
			final RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		try {
			JSONObject parameters = null;
			if (!TextUtils.isEmpty(jsonParameters)) {
				parameters = new JSONObject(jsonParameters);
			}

			if (parameters != null && parameters.has(DATE)) {
				long dateValue = parameters.getLong(DATE);

				Map<String, String> options = getOptions(parameters);
				if (options == null) {
					if (executionListener != null) {
						executionListener.error(callId,
								ERROR_WRONG_PARAMETERS,
								ErrorCodes.WRONG_PARAMETERS);
					}
					return;
				}

				JSONObject obj = new JSONObject();
				try {
					Date date = new Date(dateValue);
					JSONObject datePattern = getDatePattern(context,
							options.get(FORMAT_LENGTH), options.get(SELECTOR));
					obj.put(VALUE, new SimpleDateFormat(datePattern.getString("pattern")).format(date));
					executionListener.result(callId, true, obj.toString());
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		executionListener.error(callId, ERROR_WRONG_PARAMETERS,
				ErrorCodes.WRONG_PARAMETERS);
	}

	/**
	 * Builds the pattern from Android's date and time formats for the context, which follow the
	 * device's 12/24-hour setting. Short or absent formatLength keeps the default date format,
	 * medium picks the medium one, and long or full both pick the long one. Selector "date" or
	 * "time" keeps only that part; "date and time", absent or anything else joins date and time
	 * with one space. The object also carries the zone's short name and offsets in seconds.
	 */
	private JSONObject getDatePattern(Context context, String formatLength,
			String selector) {

		TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());

		SimpleDateFormat fmtDate = (SimpleDateFormat) android.text.format.DateFormat
				.getDateFormat(context);
		SimpleDateFormat fmtTime = (SimpleDateFormat) android.text.format.DateFormat
				.getTimeFormat(context);
		// formatLength picks the date format for both the "date" and the "date and time" pattern.
		if (!TextUtils.isEmpty(formatLength)) {
			if (formatLength.equalsIgnoreCase(MEDIUM)) {
				fmtDate = (SimpleDateFormat) android.text.format.DateFormat
						.getMediumDateFormat(context);
			} else if (formatLength.equalsIgnoreCase(LONG)
					|| formatLength.equalsIgnoreCase(FULL)) {
				fmtDate = (SimpleDateFormat) android.text.format.DateFormat
						.getLongDateFormat(context);
			}
		}
		String fmt = fmtDate.toLocalizedPattern() + " "
				+ fmtTime.toLocalizedPattern();
		if (!TextUtils.isEmpty(selector)) {
			if (selector.equalsIgnoreCase(DATE)) {
				fmt = fmtDate.toLocalizedPattern();
			} else if (selector.equalsIgnoreCase(TIME)) {
				fmt = fmtTime.toLocalizedPattern();
			}
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("pattern", fmt);
			// The short zone name is picked by whether the current moment, not the formatted date,
			// falls in daylight time.
			obj.put(
					"timezone",
					tz.getDisplayName(
							tz.inDaylightTime(Calendar.getInstance().getTime()),
							TimeZone.SHORT));
			// Offsets are converted from milliseconds to seconds: a raw offset of -18000000 ms
			// reports -18000, and a zone with a one-hour daylight shift reports dst_offset 3600,
			// or 0 without one.
			obj.put("utc_offset", tz.getRawOffset() / 1000);
			obj.put("dst_offset", tz.getDSTSavings() / 1000);
		} catch (JSONException e) {
			// A failed put is only logged, so the object is still returned and may lack some keys.
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Matches currency and percent ignoring case; null, empty, "decimal" or any other value give
	 * the default locale's plain number format.
	 */
	private DecimalFormat getNumberFormatInstance(String type)
			throws JSONException {
		DecimalFormat fmt = (DecimalFormat) DecimalFormat
				.getInstance(Locale.getDefault());
		if (!TextUtils.isEmpty(type)) {
			if (type.equalsIgnoreCase(CURRENCY)) {
				fmt = (DecimalFormat) DecimalFormat
						.getCurrencyInstance(Locale.getDefault());
			} else if (type.equalsIgnoreCase(PERCENT)) {
				fmt = (DecimalFormat) DecimalFormat
						.getPercentInstance(Locale.getDefault());
			}
		}
		return fmt;
	}

	/**
	 * Returns an empty map when parameters is null or has no options, null when options is not an
	 * object or when any of formatLength, selector, item or type is present with a non-string or
	 * unlisted value, and otherwise a map of the checked keys. Checks are exact and
	 * case-sensitive, so formatLength "Long" is rejected even though getDatePattern would match it
	 * ignoring case.
	 */
	private Map<String, String> getOptions(JSONObject parameters) {
		Map<String, String> result;

		if (parameters == null) {
			return Collections.emptyMap();
		} else if (parameters.has(OPTIONS)) {
			result = new HashMap<String, String>();
			try {
				Object object = parameters.get(OPTIONS);

				if (object instanceof JSONObject) {
					JSONObject ob = (JSONObject) object;
					if (ob.has(FORMAT_LENGTH)) {
						if (ob.get(FORMAT_LENGTH) instanceof String) {
							String format = ob.getString(FORMAT_LENGTH);
							if (!SHORT.equals(format) && !MEDIUM.equals(format)
									&& !LONG.equals(format)
									&& !FULL.equals(format)) {
								return null;
							}
							result.put(FORMAT_LENGTH, format);
						} else {
							return null;
						}
					}
					if (ob.has(SELECTOR)) {
						if (ob.get(SELECTOR) instanceof String) {
							String selector = ob.getString(SELECTOR);
							if (!DATE.equals(selector)
									&& !TIME.equals(selector)
									&& !DATE_AND_TIME.equals(selector)) {
								return null;
							}
							result.put(SELECTOR, selector);
						} else {
							return null;
						}
					}
	                if (ob.has(ITEM)) {
	                    if (ob.get(ITEM) instanceof String) {
	                        String item = ob.getString(ITEM);
	                        if (!MONTHS.equals(item) && !DAYS.equals(item)) {
	                            return null;
	                        }
	                        result.put(ITEM, item);
	                    } else {
	                        return null;
	                    }
	                }
	    			// Here type means the width of date names (wide or narrow); number types are
	    			// checked separately by getOptionsForNumber.
	    			if (ob.has(TYPE)) {
	    				if (ob.get(TYPE) instanceof String) {
	    				    String type = ob.getString(TYPE);
	    				    if (!WIDE.equals(type) && !NARROW.equals(type)) {
	    				        return null;
	                        }
	    				    result.put(TYPE, type);
	    				} else {
	    					return null;
	    				}
	    			}			
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return Collections.emptyMap();
		}
		return result;
	}
	
	/**
	 * Follows the same contract as getOptions, but checks only options.type against percent,
	 * decimal and currency; any other keys in options are ignored rather than rejected.
	 */
	private Map<String, String> getOptionsForNumber(JSONObject parameters) {
		Map<String, String> result;

		if (parameters == null) {
			return Collections.emptyMap();
		} else if (parameters.has(OPTIONS)) {
			result = new HashMap<String, String>();
			try {
				Object object = parameters.get(OPTIONS);

				if (object instanceof JSONObject) {
					JSONObject ob = (JSONObject) object;

	    			if (ob.has(TYPE)) {
	    				if (ob.get(TYPE) instanceof String) {
	    				    String type = ob.getString(TYPE);
	    				    if (!PERCENT.equals(type) && !"decimal".equals(type) && !CURRENCY.equals(type)) {
	    				        return null;
	                        }
	    				    result.put(TYPE, type);
	    				} else {
	    					return null;
	    				}
	    			}			
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return Collections.emptyMap();
		}
		return result;
	}

}
