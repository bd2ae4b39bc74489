/*
 * Builds AlertDialog builders that show a single-choice list of options with one optionally
 * preselected. A tap reports the chosen Option to a listener and dismisses the dialog. The public
 * factories turn strings or Options into a list plus a default index and hand them to one private
 * builder. Options are equal, hashed and ordered by their int value alone.
 */
package com.selnolix.securityphone.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OptionDialog {
    /**
     * Each string becomes an Option whose value is its index. The default is matched with the
     * null-safe TextUtils.equals, and a later duplicate wins. For ["Low", "High"] with def "High",
     * position is 1. With no match, position stays -1 and no item is preselected.
     */
    public static AlertDialog.Builder make(Context context, Collection<String> options, String def, OptionListener listener) {
        List<Option> list = new ArrayList<>();
        int position = -1;
        int i = 0;
        for (String option : options) {
            if (TextUtils.equals(option, def)) {
                position = i;
            }
            list.add(new Option(option, i));
            i++;
        }
        return make(context, list, position, listener);
    }

    public static AlertDialog.Builder make(Context context, List<Option> options, Option def, OptionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if ((options == null) || (options.isEmpty())) {
            return builder;
        }
        // indexOf relies on Option.equals, so def matches by value, not title. An unmatched
        // default returns a builder with no items at all.
        int position = options.indexOf(def);
        if (position == -1) {
            return builder;
        }
        return make(context, options, position, listener);
    }

    private static CharSequence[] toCharSequences(List<Option> options) {
        CharSequence[] strings = new CharSequence[options.size()];
        // Titles keep list order, so array index i shows options.get(i), which the click handler
        // relies on.
        Iterator<Option> iterator = options.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            strings[i] = iterator.next().title;
            i++;
        }
        return strings;
    }

    private static AlertDialog.Builder make(Context context, final List<Option> options, final int defPosition, final OptionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if ((options == null) || (options.isEmpty())) {
            return builder;
        }
        builder.setSingleChoiceItems(toCharSequences(options), defPosition, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The index is range-checked before lookup, and the dialog is dismissed whether or
                // not a listener is set.
                if ((listener != null) &&
                        (which >= 0) && (which < options.size())) {
                    listener.onOptionClicked(options.get(which));
                }
                dialog.dismiss();
            }
        });
        return builder;
    }

    public static class Option
            implements Comparable<Option> {
        private String title;
        private int value;

        public Option(String title, int value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return this.title;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Titles are ignored: two options with the same value are equal even if their text
         * differs.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            Option option = (Option) o;
            return this.value == option.value;
        }

        public int hashCode() {
            // Consistent with equals, because equal values always give equal hashes.
            return this.value % 31;
        }

        public int compareTo(Option o) {
            return Integer.compare(this.value, o.value);
        }
    }

    public interface OptionListener {
      void onOptionClicked(OptionDialog.Option option);
    }
}
