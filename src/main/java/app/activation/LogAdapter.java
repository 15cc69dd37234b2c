package app.activation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.automation.log.AutomationLogEntity;
import app.binding.LogItemBinding;
import app.diff.DiffCallback;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import app.main.MainBinding;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import com.zenterex.automation.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for automation log rows. Items are AutomationLogEntity, and differences between lists
 * are computed off the main thread.
 */
public final class LogAdapter extends RecyclerView.Adapter {
    public static final DiffCallback DIFF_CALLBACK = new DiffCallback(1);

    public final AsyncListDiffer differ;

    /**
     * The two-thread pool is created once by AsyncDifferConfig and shared by every adapter,
     * so diffs from all lists queue on the same two threads.
     */
    public LogAdapter() {
        differ = new AsyncListDiffer(this, DIFF_CALLBACK);
    }

    @Override
    public final int getItemCount() {
        // The count comes from readOnlyList, which the differ replaces as a whole on every update.
        return differ.getCurrentList().size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogViewHolder viewHolder = (LogViewHolder) holder;
        AutomationLogEntity log = (AutomationLogEntity) this.differ.getCurrentList().get(position);
        LogItemBinding binding = viewHolder.binding;
        Context context = ((LinearLayout) binding.root).getContext();
        SimpleDateFormat dateFormat = LogFormats.TIMESTAMP_FORMAT;
        // Every row gets the success title and logger text, whatever the log contains.
        String title = context.getString(R.string.log_title_success);
        String logger = context.getString(R.string.log_logger_success);

        // The detail is a ';'-separated list of key=value pairs.
        String detail = log.detail;
        Map detailFields;
        // Entries are trimmed and empty ones are skipped. Entries with no '=' or starting with '='
        // are dropped, keys are lower-cased, and a later duplicate key overwrites an earlier one.
        // For example, "Attempts=3; duration_ms=1500;;=x" gives {attempts=3, duration_ms=1500}.
        if (detail != null && !StringsKt.isBlank(detail)) {
            detailFields = new LinkedHashMap<>();
            Iterator iterator = StringsKt.split(detail, new char[]{';'}, false, 0).iterator();
            while (iterator.hasNext()) {
                String entry = StringsKt.trim((String) iterator.next()).toString();
                if (entry.length() == 0) {
                    continue;
                }
                int separator = entry.indexOf('=');
                if (separator > 0) {
                    // Locale.US keeps lower-casing the same on every device locale, for example
                    // Turkish dotted I.
                    String key = StringsKt.trim(entry.substring(0, separator)).toString().toLowerCase(Locale.US);
                    String value = StringsKt.trim(entry.substring(separator + 1)).toString();
                    if (key.length() > 0) {
                        detailFields.put(key, value);
                    }
                }
            }
        } else {
            detailFields = Collections.emptyMap();
        }

        // Attempts comes from the parsed key when it is an integer, and values below 1 are clamped
        // to 1. Otherwise the regex searches the raw detail, and the default is 1. So "attempts=0"
        // shows 1.
        String attemptsValue = (String) detailFields.get("attempts");
        Number parsedAttempts;
        int attempts;
        if (attemptsValue != null && (parsedAttempts = StringsKt.toIntOrNull(attemptsValue)) != null) {
            attempts = parsedAttempts.intValue();
            if (attempts < 1) {
                attempts = 1;
            }
        } else if (detail != null && !StringsKt.isBlank(detail)) {
            Regex attemptsPattern = LogFormats.ATTEMPTS_PATTERN;
            Matcher matcher = ((Pattern) attemptsPattern.toPattern()).matcher(detail);
            MatchResult match;
            if (!matcher.find(0)) {
                match = null;
            } else {
                match = matcher.toMatchResult();
            }
            if (match != null) {
                // A missing or unparsable group 1, or a value below 1, all give 1.
                String group = (String) (1 <= match.groupCount() ? match.group(1) : null);
                Number parsedGroup;
                if (group == null || (parsedGroup = StringsKt.toIntOrNull(group)) == null
                        || (attempts = parsedGroup.intValue()) < 1) {
                    attempts = 1;
                }
            } else {
                attempts = 1;
            }
        } else {
            attempts = 1;
        }

        String receivedValue = (String) detailFields.get("sms_received_at");
        Long receivedAt;
        if (receivedValue != null) {
            receivedAt = StringsKt.toLongOrNull(receivedValue);
        } else {
            receivedAt = null;
        }
        String completedValue = (String) detailFields.get("send_completed_at");
        Long completedAt;
        if (completedValue != null) {
            completedAt = StringsKt.toLongOrNull(completedValue);
        } else {
            completedAt = null;
        }
        Number durationSeconds;
        // The preferred duration is completed minus received, both in milliseconds, when completed
        // is not earlier. For example, 1000 and 3500 give 2.5 s. The fallback is a positive
        // duration_ms, and failing both no duration is shown.
        if (receivedAt != null && completedAt != null && completedAt >= receivedAt) {
            durationSeconds = (completedAt - receivedAt) / 1000.0;
        } else {
            String durationValue = (String) detailFields.get("duration_ms");
            if (durationValue != null) {
                Number durationMs = StringsKt.toLongOrNull(durationValue);
                if (durationMs != null) {
                    long longValue = durationMs.longValue();
                    if (longValue > 0L) {
                        durationSeconds = longValue / 1000.0;
                    } else {
                        durationSeconds = null;
                    }
                } else {
                    durationSeconds = null;
                }
            } else {
                durationSeconds = null;
            }
        }

        String timestamp = LogFormats.TIMESTAMP_FORMAT.format(new Date(log.createdAt));
        String durationLabel = null;
        if (durationSeconds != null) {
            // Locale.US always puts a '.' in the duration, as in "Muddo: 2.5s". The attempts label
            // follows the device locale.
            durationLabel = String.format(Locale.US, "Muddo: %.1fs", durationSeconds.doubleValue());
        }
        String attemptsLabel = String.format(Locale.getDefault(), "Isku-dayay: %d", attempts);
        String body = StringsKt.trim(log.smsBody).toString();

        ((TextView) binding.titleText).setText(title);
        ((TextView) binding.timestampText).setText(timestamp);
        TextView durationText = (TextView) binding.durationText;
        durationText.setText(durationLabel);
        // The duration line is hidden when there is no duration.
        durationText.setVisibility(durationLabel == null ? View.GONE : View.VISIBLE);
        ((TextView) binding.loggerText).setText(logger);
        ((TextView) binding.attemptsText).setText(attemptsLabel);
        ((TextView) binding.bodyText).setText(body);
    }

    @Override
    public final LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // missingId tracks the view being looked up, so the exception names the first missing
        // child.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427383, parent, false);
        int missingId = 2131231248;
        TextView attemptsText = (TextView) ViewBindings.findChildViewById(view, 2131231248);
        if (attemptsText != null) {
            missingId = 2131231251;
            TextView durationText = (TextView) ViewBindings.findChildViewById(view, 2131231251);
            if (durationText != null) {
                missingId = 2131231258;
                TextView loggerText = (TextView) ViewBindings.findChildViewById(view, 2131231258);
                if (loggerText != null) {
                    missingId = 2131231259;
                    TextView bodyText = (TextView) ViewBindings.findChildViewById(view, 2131231259);
                    if (bodyText != null) {
                        missingId = 2131231260;
                        TextView titleText = (TextView) ViewBindings.findChildViewById(view, 2131231260);
                        if (titleText != null) {
                            missingId = 2131231261;
                            TextView timestampText = (TextView) ViewBindings.findChildViewById(view, 2131231261);
                            if (timestampText != null) {
                                LinearLayout layout = (LinearLayout) view;
                                LogItemBinding binding = new LogItemBinding(0);
                                binding.root = layout;
                                binding.attemptsText = attemptsText;
                                binding.durationText = durationText;
                                binding.loggerText = loggerText;
                                binding.bodyText = bodyText;
                                binding.titleText = titleText;
                                binding.timestampText = timestampText;
                                return new LogViewHolder(binding);
                            }
                        }
                    }
                }
            }
        }
        String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }
}
