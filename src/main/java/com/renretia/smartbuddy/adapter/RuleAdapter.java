/*
 * Turns the rule map into an ordered list of rule constants. Because the constants are held as
 * plain Enum, each row reads its message and status through instanceof checks on the five
 * PasswordRules types. A rule that is met shows blue text and a visible tick. A rule that is not
 * met shows grey text and an invisible tick.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.PasswordRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the password rules with a tick for each rule the password meets. The map holds one
 * PasswordRules constant per rule key; rows follow the order of RULE_KEYS, then any other key.
 */
public class RuleAdapter extends RecyclerView.Adapter<RuleAdapter.RuleViewHolder> {

    /**
     * Fixed display order for the known rule keys.
     */
    private static final List<String> RULE_KEYS = Arrays.asList("character_key", "number_key",
            "uppercase_key", "lowercase_key", "special_character_key");

    private Context context;
    private ArrayList<Enum> rules = new ArrayList<>();

    public RuleAdapter(Context context, HashMap<String, Enum> results) {
        this.context = context;
        if (results != null) {
            for (String key : RULE_KEYS) {
                // A key that is missing or maps to null gets no row.
                if (results.get(key) != null) {
                    rules.add(results.get(key));
                }
            }
            // Keys outside RULE_KEYS follow in HashMap iteration order, which is not fixed. For
            // example, a map with number_key, extra_key and character_key gives the rows
            // character, number, extra.
            for (String key : results.keySet()) {
                if (!RULE_KEYS.contains(key) && results.get(key) != null) {
                    rules.add(results.get(key));
                }
            }
        }
    }

    @Override
    public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rule, parent, false);
        return new RuleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position) {
        Enum rule = rules.get(position);
        // The status is read once and drives both the text colour and the tick.
        boolean met = statusOf(rule);
        holder.textView.setText(messageOf(rule));
        holder.textView.setTextColor(ContextCompat.getColor(context,
                met ? R.color.mid_blue_color : R.color.warm_grey_two_color));
        holder.tickView.setImageResource(R.drawable.ic_tick);
        // INVISIBLE keeps the tick's space, so the text lines up in met and unmet rows alike.
        holder.tickView.setVisibility(met ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    /**
     * Each known type supplies its own message from the context. Any other enum shows its constant
     * name.
     */
    private String messageOf(Enum rule) {
        if (rule instanceof PasswordRules.LengthRule) {
            return ((PasswordRules.LengthRule) rule).getValue(context);
        } else if (rule instanceof PasswordRules.NumberRule) {
            return ((PasswordRules.NumberRule) rule).getValue(context);
        } else if (rule instanceof PasswordRules.UppercaseRule) {
            return ((PasswordRules.UppercaseRule) rule).getValue(context);
        } else if (rule instanceof PasswordRules.LowercaseRule) {
            return ((PasswordRules.LowercaseRule) rule).getValue(context);
        } else if (rule instanceof PasswordRules.SpecialCharacterRule) {
            return ((PasswordRules.SpecialCharacterRule) rule).getValue(context);
        }
        return rule.name();
    }

    /**
     * Any enum that is not one of the five rule types counts as not met.
     */
    private boolean statusOf(Enum rule) {
        if (rule instanceof PasswordRules.LengthRule) {
            return ((PasswordRules.LengthRule) rule).getStatus();
        } else if (rule instanceof PasswordRules.NumberRule) {
            return ((PasswordRules.NumberRule) rule).getStatus();
        } else if (rule instanceof PasswordRules.UppercaseRule) {
            return ((PasswordRules.UppercaseRule) rule).getStatus();
        } else if (rule instanceof PasswordRules.LowercaseRule) {
            return ((PasswordRules.LowercaseRule) rule).getStatus();
        } else if (rule instanceof PasswordRules.SpecialCharacterRule) {
            return ((PasswordRules.SpecialCharacterRule) rule).getStatus();
        }
        return false;
    }

    class RuleViewHolder extends RecyclerView.ViewHolder {
        private ImageView tickView;
        private TextView textView;

        private RuleViewHolder(View view) {
            super(view);
            tickView = (ImageView) view.findViewById(R.id.img_item);
            textView = (TextView) view.findViewById(R.id.txt_content);
        }
    }
}
