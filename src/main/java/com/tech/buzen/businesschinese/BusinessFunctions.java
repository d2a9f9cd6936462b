/*
 * Gathers helpers shared across the app. Request builders pack the app version and paging or
 * filter values into ContentValues and pass them to bc.GetHTTPData, addressed as bv.domGet plus an
 * endpoint name. Formatters turn "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text into a spelled-out
 * month, an ordinal day and a 12-hour clock. A chain of dialogs runs from inAppSurvey to enjoying
 * or feedbackRequest, ends in rateInStore or feedback, and reports choices through MainActivity's
 * static setSurvey and setRatingState. Title and quiz-progress helpers read records from a
 * BusinessDB that the caller passes in.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BusinessFunctions {
    /**
     * bv supplies the date pattern, map keys, folder name, app version and base address used
     * below; bc receives every request.
     */
    private BusinessVariables bv = new BusinessVariables();
    /**
     * Endpoint names, each appended directly to bv.domGet; all_quizzes is the only one that
     * carries a .php suffix.
     */
    private static String categories = "api-categories";
    private static String dictionary_quizzes = "api-dictionary-quiz";
    private static String category_quizzes = "api-category-quiz";
    private static String all_quizzes="api-all-quiz.php";
    private static String dictionary = "api-dictionary";
    private static String searchDictionary = "api-search";
    private BussinessConnection bc = new BussinessConnection();
    /**
     * Builds a fresh SimpleDateFormat on each call from the pattern in bv.dateTimeFormat, so the
     * output layout follows that pattern.
     */
    public String Now() {
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(bv.dateTimeFormat);
        java.util.Date date = new java.util.Date();
        return dateFormat.format(date);
    }
    /**
     * Returns the current date as yyyy-MM-dd in the device's default time zone, independent of
     * bv.dateTimeFormat.
     */
    public static String today(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }
    public String getAppFolder() {
        // The result ends in a slash, so callers can append a file name directly.
        return Environment.getExternalStorageDirectory() + File.separator + bv.appFolder + "/";
    }

    public String categories(String no) {
        ContentValues values = new ContentValues();
        // Every request below sends bv.appVersion under the key request; no is forwarded exactly
        // as given.
        values.put("request", bv.appVersion);
        values.put("no", no);

        return bc.GetHTTPData(bv.domGet+categories, values);
    }
    public String dictionary_quizzes(String dictionary,String no) {
        ContentValues values = new ContentValues();
        values.put("dictionary", dictionary);
        values.put("request", bv.appVersion);
        values.put("no", no);

        return bc.GetHTTPData(bv.domGet+dictionary_quizzes, values);
    }
    public String category_quizzes(String category,String no) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("request", bv.appVersion);
        values.put("no", no);

        return bc.GetHTTPData(bv.domGet+category_quizzes, values);
    }
    public String all_quizzes(String category,String no) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("request", bv.appVersion);
        values.put("no", no);

        return bc.GetHTTPData(bv.domGet+all_quizzes, values);
    }

    /**
     * category is optional: when it is null the key is left out of the request entirely rather
     * than sent empty.
     */
    public String dictionary(String no,String category) {
        ContentValues values = new ContentValues();

        values.put("request", bv.appVersion);
        values.put("no", no);
        if (category!=null){
            values.put("category", category);
        }

        return bc.GetHTTPData(bv.domGet+dictionary, values);
    }
    /**
     * A search sends only the search key and the version, with no paging value.
     */
    public String searchDictionary(String key) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("request", bv.appVersion);

        return bc.GetHTTPData(bv.domGet+searchDictionary, values);
    }

    /**
     * Appends a newline and a store link built from a hard-coded package name, then opens the
     * system share chooser through the given context.
     */
    public void shareText(String message,Context context){
        String packagename = "com.tech.buzen.businesschinese";
        StringBuilder sb=new StringBuilder();
        sb.append(message);
        sb.append("\n");
        sb.append("https://play.google.com/store/apps/details?id="+packagename);
        String shareMessage= sb.toString();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(shareIntent, "Share using ... "));

    }

    /**
     * Shows a custom dialog from R.layout.rate_scroll_dialog that back presses cannot close, so
     * one of its three buttons must be tapped. rate hands the dialog to rateInStore, which clears
     * the rating state and dismisses it; no clears the rating state itself.
     */
    void rateScrollDialog(final Context context) {
        final Dialog rateDialog = new Dialog(context);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setCancelable(false);
        rateDialog.setContentView(R.layout.rate_scroll_dialog);
        try {
            // Removing the window background lets the layout draw its own; any exception here,
            // such as from a null window, is ignored so the dialog still shows.
            rateDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
        }
        TextView rate = rateDialog.findViewById(R.id.rate);
        TextView no = rateDialog.findViewById(R.id.no);
        TextView later = rateDialog.findViewById(R.id.later);
        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateInStore(context, rateDialog);
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.setRatingState(false);
                rateDialog.dismiss();
            }
        });
        // keep the rating prompt active so it can be shown again later
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.setRatingState(true);
                rateDialog.dismiss();
            }
        });
        rateDialog.show();
    }

    /**
     * Rounds half up to a whole number kept as a Double, so 2.5 becomes 3.0 and -2.5 becomes -2.0.
     * A null argument makes the unboxing throw; that is caught, and null is returned.
     */
    public Double roundDouble(Double val) {
        Double newval = val;
        try {
            newval = (double) Math.round(val);

        } catch (Exception ex) {

        }
        return newval;

    }

    /**
     * Posts to the UI thread, so callers may invoke it from a background thread. Yes leads to
     * enjoying and Not really to feedbackRequest, and each builds its own dialog the same way.
     * Failures from show() are swallowed.
     */
    public void inAppSurvey(Context context, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Feedback");

                builder.setMessage("Enjoying Business Chinese app?").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               enjoying(context,activity);
                            }
                        })
                        .setNegativeButton("Not really", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               feedbackRequest(context,activity);
                            }
                        });
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Both buttons call setSurvey(false), so the survey ends whether or not feedback is sent; Ok
     * Sure opens the email chooser first.
     */
    public void feedbackRequest(Context context, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Not really!");

                builder.setMessage("Would you mind giving us some feedback?").setCancelable(false)
                        .setPositiveButton("Ok Sure", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                feedback(activity);
                                MainActivity.setSurvey(false);
                            }
                        })
                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.setSurvey(false);
                            }
                        });
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Ok Sure opens the store with a null dialog, since there is no custom dialog to dismiss, and
     * clears both the survey and rating states. No thanks clears only the survey and leaves the
     * rating state as it was.
     */
    public void enjoying(Context context, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Enjoying!");

                builder.setMessage("How about rating us on the play store, then?").setCancelable(false)
                        .setPositiveButton("Ok Sure", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               rateInStore(context,null);
                                MainActivity.setSurvey(false);
                                MainActivity.setRatingState(false);
                            }
                        })
                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.setSurvey(false);
                            }
                        });
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Builds a send intent with only a recipient and a subject, with no body, and lets the user
     * pick the mail app.
     */
    public void feedback(Activity activity) {
        final String emailto = "feedback@apps.example";
        final String emailsubject = "BUSINESS CHINESE APP";
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{emailto})
                .putExtra(Intent.EXTRA_SUBJECT, emailsubject);

        activity.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Decodes only %2F into a slash, keeps the text after the last slash and drops any query part,
     * so a/b%2Fc.mp3?x=1 gives c.mp3. When there is no slash, lastIndexOf gives -1 and the whole
     * string is kept. Null input throws; the trace is printed and null is returned.
     */
    public String getFileNameFromURL(String str) {
        try {
            str = str.replace("%2F", "/");
            str = str.substring(str.lastIndexOf('/') + 1, str.length());
            if (str.contains("?")) {
                str = str.split("\\?")[0];
            }
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    /**
     * Turns "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" into words; month 03, day 02, hour 14 and minute
     * 05 yield "March 2nd, <year> 2:05 PM". A single space decides which form is parsed, and any
     * parse failure returns the input unchanged.
     */
    public String dateTime(String dateTime) {
        String result = dateTime;
        boolean test = false;
        try {
            // A null argument throws here and yields an empty string; this is the only path that
            // returns "" instead of the input.
            test = dateTime.contains(" ");
        } catch (Exception e) {
            return "";
        }
        try {
            if (test) {
                String[] dt = dateTime.split(" ");
                String[] date = dt[0].split("-");
                // A third time field is required even though seconds are never used, so "14:05"
                // alone throws and the outer catch returns the original text.
                String[] time = dt[1].split(":");
                String year = date[0];
                String month = date[1];
                String day = date[2];
                String mon = "";
                String hour = time[0];
                String minute = time[1];
                String sec = time[2];
                int nmonth = Integer.parseInt(month);
                int nday = Integer.parseInt(day);
                int nhour = Integer.parseInt(hour);
                int nminute = Integer.parseInt(minute);
                int nyear = Integer.parseInt(year);
                String nyearstr = "";


                // Months outside 1 to 12 fall through as their own number, so 13 stays "13".
                mon = nmonth == 1 ? "January" :
                        nmonth == 2 ? "February" :
                                nmonth == 3 ? "March" :
                                        nmonth == 4 ? "April" :
                                                nmonth == 5 ? "May" :
                                                        nmonth == 6 ? "June" :
                                                                nmonth == 7 ? "July" :
                                                                        nmonth == 8 ? "August" :
                                                                                nmonth == 9 ? "September" :
                                                                                        nmonth == 10 ? "October" :
                                                                                                nmonth == 11 ? "November" :
                                                                                                        nmonth == 12 ? "December" : "" + nmonth;
                try {
                    // 11, 12 and 13 are tested before the last-digit rule, so 11 gives 11th, 21
                    // gives 21st, 22 gives 22nd, 23 gives 23rd and 30 gives 30th. Leading zeros
                    // disappear because the day was parsed to an int.
                    day = String.valueOf(nday).contentEquals("11") || String.valueOf(nday).contentEquals("12") || String.valueOf(nday).contentEquals("13") ? nday + "th" : String.valueOf(nday).endsWith("1") ? nday + "st" :
                            String.valueOf(nday).endsWith("2") ? nday + "nd" :
                                    String.valueOf(nday).endsWith("3") ? nday + "rd" :
                                            nday + "th";
                } catch (Exception ex2) {
                    day = nday + "th";
                }
                try {

                    // Minutes below 10 are padded, so 5 becomes "05". The hour text set here is
                    // kept only in the final AM branch below, where hours 1 to 11 print without
                    // padding.
                    hour = nhour == 0 ? "0" + nhour : "" + nhour;
                    minute = nminute < 10 ? "0" + nminute : "" + nminute;


                } catch (Exception e) {
                }
                // Hours 12 to 23 become PM, with 12 staying 12, 13 becoming 1 and 23 becoming 11;
                // hour 0 is shown as 12 AM.
                if (nhour >= 12) {
                    nhour = nhour - 12;
                    try {
                        hour = nhour == 0 ? "12" : "" + nhour;


                    } catch (Exception e) {
                    }
                    hour += ":";
                    hour += minute;
                    hour += " PM";

                } else if (nhour == 0) {
                    hour = "12";
                    hour += ":";
                    hour += minute;
                    hour += " AM";

                } else {
                    hour += ":";
                    hour += minute;
                    hour += " AM";

                }
                // The year is reprinted from its int, so any leading zeros are lost.
                nyearstr = "" + nyear;

                // The parts are joined as "Month Day, Year Time".
                dateTime = mon;
                dateTime += " ";
                dateTime += day;
                dateTime += ", ";
                dateTime += nyearstr;
                dateTime += " ";
                dateTime += hour;
                result = dateTime;


            } else {

                // Date-only input follows the same month and ordinal rules, with no clock part.
                String[] date = dateTime.split("-");

                String year = date[0];
                String month = date[1];
                String day = date[2];

                String mon = "";

                int nmonth = Integer.parseInt(month);
                int nday = Integer.parseInt(day);

                int nyear = Integer.parseInt(year);
                String nyearstr = "";


                mon = nmonth == 1 ? "January" :
                        nmonth == 2 ? "February" :
                                nmonth == 3 ? "March" :
                                        nmonth == 4 ? "April" :
                                                nmonth == 5 ? "May" :
                                                        nmonth == 6 ? "June" :
                                                                nmonth == 7 ? "July" :
                                                                        nmonth == 8 ? "August" :
                                                                                nmonth == 9 ? "September" :
                                                                                        nmonth == 10 ? "October" :
                                                                                                nmonth == 11 ? "November" :
                                                                                                        nmonth == 12 ? "December" : "" + nmonth;
                try {
                    day = String.valueOf(nday).contentEquals("11") || String.valueOf(nday).contentEquals("12") || String.valueOf(nday).contentEquals("13") ? nday + "th" : String.valueOf(nday).endsWith("1") ? nday + "st" :
                            String.valueOf(nday).endsWith("2") ? nday + "nd" :
                                    String.valueOf(nday).endsWith("3") ? nday + "rd" :
                                            nday + "th";
                } catch (Exception ex2) {
                    day = nday + "th";
                }
                nyearstr = "" + nyear;

                dateTime = mon;
                dateTime += " ";
                dateTime += day;
                dateTime += ", ";
                dateTime += nyearstr;

                result = dateTime;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Applies the same rules as the date-only path of dateTime. Input that has a time part fails
     * to parse the day and is returned unchanged, and null input also returns null.
     */
    public String date(String dateTime) {
        String result = dateTime;

        try {

            String[] date = dateTime.split("-");

            String year = date[0];
            String month = date[1];
            String day = date[2];

            String mon = "";

            int nmonth = Integer.parseInt(month);
            int nday = Integer.parseInt(day);

            int nyear = Integer.parseInt(year);
            String nyearstr = "";


            mon = nmonth == 1 ? "January" :
                    nmonth == 2 ? "February" :
                            nmonth == 3 ? "March" :
                                    nmonth == 4 ? "April" :
                                            nmonth == 5 ? "May" :
                                                    nmonth == 6 ? "June" :
                                                            nmonth == 7 ? "July" :
                                                                    nmonth == 8 ? "August" :
                                                                            nmonth == 9 ? "September" :
                                                                                    nmonth == 10 ? "October" :
                                                                                            nmonth == 11 ? "November" :
                                                                                                    nmonth == 12 ? "December" : "" + nmonth;
            try {
                day = String.valueOf(nday).contentEquals("11") || String.valueOf(nday).contentEquals("12") || String.valueOf(nday).contentEquals("13") ? nday + "th" : String.valueOf(nday).endsWith("1") ? nday + "st" :
                        String.valueOf(nday).endsWith("2") ? nday + "nd" :
                                String.valueOf(nday).endsWith("3") ? nday + "rd" :
                                        nday + "th";
            } catch (Exception ex2) {
                day = nday + "th";
            }
            nyearstr = "" + nyear;

            dateTime = mon;
            dateTime += " ";
            dateTime += day;
            dateTime += ", ";
            dateTime += nyearstr;
            result = dateTime;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * True for null, for empty text, or for "n/a" or "na" in any case; text made only of spaces
     * counts as present.
     */
    public boolean isNull(String txt) {
        if (txt == null) {
            return true;
        }
        try {
            if (txt.length() < 1) {
                return true;
            }
            return txt.toLowerCase().contentEquals("n/a") || txt.toLowerCase().contentEquals("na");

        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * For entries whose d_type matches bv.phrase (case ignored), d_cphrase is preferred, then
     * d_english, then "N/A". For other entries d_english comes first, then d_cphrase. The map
     * returned by getDictionaryById must be non-null, or the lookups throw.
     */
    public String getDictionaryTitleByType(String dictionaryID, String type,BusinessDB bd) {
        HashMap<String, Object> dictionarymap = bd.getDictionaryById(dictionaryID);

        String english = (String) dictionarymap.get(bv.d_english);
        String cphrase = (String) dictionarymap.get(bv.d_cphrase);
        String dictionaryType = (String) dictionarymap.get(bv.d_type);
        if (!isNull(dictionaryType) && dictionaryType.toLowerCase().contentEquals(bv.phrase.toLowerCase())) {
            english = !isNull(cphrase) ? cphrase : isNull(english) ? "N/A" : english;
        } else {
            english = isNull(english) ? !isNull(cphrase) ? cphrase : "N/A" : english;
        }
        return english;
    }
    /**
     * Uses the same precedence as getDictionaryTitleByType, with d_ephrase taking the place of
     * d_cphrase.
     */
    public String getDictionaryTitle(String dictionaryID,BusinessDB bd) {
        HashMap<String, Object> dictionarymap = bd.getDictionaryById(dictionaryID);

        String english = (String) dictionarymap.get(bv.d_english);
        String ephrase = (String) dictionarymap.get(bv.d_ephrase);
        String type = (String) dictionarymap.get(bv.d_type);
        if (!isNull(type) && type.toLowerCase().contentEquals(bv.phrase.toLowerCase())) {
            english = !isNull(ephrase) ? ephrase : isNull(english) ? "N/A" : english;
        } else {
            english = isNull(english) ? !isNull(ephrase) ? ephrase : "N/A" : english;
        }
        return english;
    }
    /**
     * Reads the first two characters as hour digits and copies the next three, expected as ":mm",
     * verbatim; "18:30" gives "6:30 PM" and "00:05" gives "12:05 AM". Input of fewer than five
     * characters returns the partial result without AM or PM, and input of fewer than two returns
     * unchanged.
     */
    public String convert12(String time) {
//convert 24 hour time format to 12 hour time format
        try {
            String result = "";
            int hours = 10 * (time.charAt(0) - '0') + (time.charAt(1) - '0');
            String format;
            if (hours < 12)
                format = "AM";
            else
                format = "PM";
//get remainder of hours/12
            hours = hours % 12;
            if (hours == 0)
                result = result + "12";
            else
                result = result + hours;
            try {
                for (int i = 2; i < 5; i++) {
                    result = result + time.charAt(i);
                }
            } catch (Exception ex) {
                return result;
            }
            result = result + " " + format;
            return result;
        } catch (Exception e) {
            return time;
        }
    }
    public String booleanString(boolean b) {
        String r = "false";
        if (b){r="true";}
        return r;

    }
    /**
     * Clears the rating state, dismisses the dialog when one is given, and opens the store listing
     * for this app's own package. If no app handles the market: link, startActivity throws and the
     * web listing is opened instead. The flags keep the store out of this app's back stack and
     * open it as a separate task.
     */
    public void rateInStore(Context cont,final Dialog dialog){
        final String appPackageName = cont.getPackageName(); // getPackageName() from Context or Activity object
        MainActivity.setRatingState(false);
        if (dialog != null) {
            dialog.dismiss();
        }
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            cont.startActivity(goToMarket);
        } catch (Exception exe) {
            cont.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    /**
     * Returns the share of a category's dictionary entries that have a question and whose marks
     * equal 100, as a rounded whole percent. Entries without a question are left out of both
     * counts, so 3 of 7 questioned entries at 100 gives 42.857, which rounds to 43.
     */
    public int categoryQuizPercent(String category,BusinessDB bd){
        int result=0;
        int tcount=0;
        int chundred=0;
        ArrayList<HashMap<String, Object>> dictionarylist = bd.getCategoryDictionaryIDs(category);
        for (int i = 0; i < dictionarylist.size(); i++) {
            String dictionarId=(String)dictionarylist.get(i).get(bv.d_id);

            if (bd.dictionaryHasQuestion(dictionarId)){
                tcount++;
                String marks=bd.getQuestionMarksByDictionaryId(dictionarId);
                // Marks are compared as text, so only exactly "100" counts; "100.0" would not.
                if (marks!=null && marks.toLowerCase().contentEquals("100")){
                    chundred++;
                }
            }
        }
        // When no entry has a question the method returns 0 instead of dividing by zero.
        if (tcount>0){
            try {
                double per=(chundred*100.0)/tcount;
                result= (int) Math.round(per);
            }catch (Exception numEx){

            }

        }

        return result;
    }

}
