/*
 * Shows one month of bills from the app database: a header with the month's expense, income and
 * balance totals, then a list in which each date's summary row is followed by that date's bills.
 * `calendar` holds the month on screen. The previous and next arrows shift it and call loadMonth,
 * which rebuilds the shared `items` list that ExpenseListAdapter reads by position. onResume
 * reloads the month each time the screen returns, so bills added in ExpenseAddActivity or deleted
 * from the long-press dialog show up. The add buttons open ExpenseAddActivity with type 1 for an
 * expense or 2 for income.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.ax;
import androidx.base.AppDatabase;
import androidx.base.Bill;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseActivity extends BaseActivity {

    /**
     * The month being viewed; only its year and month are used, through monthKey and the title
     * format in loadMonth.
     */
    public Calendar calendar;
    public TextView tvMonth, tvMonthOut, tvMonthIn, tvMonthBalance;
    public RecyclerView recyclerView;
    public View emptyView;
    public ExpenseListAdapter adapter;
    /**
     * Mixed list shared with the adapter: each DaySummary is followed by the Bill rows of its
     * date, and the adapter picks the row type with instanceof, so every change must be followed
     * by notifyDataSetChanged.
     */
    public List<Object> items = new ArrayList<>(); // DaySummary=日期汇总, Bill=账单记录
    /**
     * Groups thousands and keeps two decimals, so 1234.5 becomes "1,234.50".
     */
    public DecimalFormat amountFormat = new DecimalFormat("#,##0.00");

    @Override
    public int getLayoutId() {
        return R.layout.activity_expense;
    }

    @Override
    public void init() {
        // init does not load data itself; the first loadMonth comes from onResume.
        calendar = Calendar.getInstance();

        // View references
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.ivShare).setOnClickListener(v -> {
        });

        tvMonth = findViewById(R.id.tvMonth);
        tvMonthOut = findViewById(R.id.tvMonthOut);
        tvMonthIn = findViewById(R.id.tvMonthIn);
        tvMonthBalance = findViewById(R.id.tvMonthBalance);

        findViewById(R.id.ivPrevMonth).setOnClickListener(v -> {
            // Calendar carries the year over, so stepping back from January lands on December of
            // the year before.
            calendar.add(Calendar.MONTH, -1);
            loadMonth();
        });
        findViewById(R.id.ivNextMonth).setOnClickListener(v -> {
            calendar.add(Calendar.MONTH, 1);
            loadMonth();
        });

        recyclerView = findViewById(R.id.recyclerExpense);
        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExpenseListAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnAddExpense).setOnClickListener(v -> {
            Intent intent = new Intent(this, ExpenseAddActivity.class);
            // The "type" extra is read by ExpenseAddActivity.init to choose expense (1) or income
            // (2) mode.
            intent.putExtra("type", 1);
            startActivity(intent);
        });
        findViewById(R.id.btnAddIncome).setOnClickListener(v -> {
            Intent intent = new Intent(this, ExpenseAddActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);
        });
    }

    /**
     * Builds the four-digit-year, dash, two-digit-month key that the bill queries in loadMonth
     * filter on.
     */
    public final String monthKey() {
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Refreshes the title and the three totals, rebuilds items, then toggles between the list and
     * the empty view; any exception is caught and reported with a toast instead of crashing the
     * screen.
     */
    public final void loadMonth() {
        String month = monthKey();
        tvMonth.setText(new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(calendar.getTime()));

        try {
            List<Bill> bills = AppDatabase.getInstance().billDao()
                    .getByMonth(month);

            double monthExpense = AppDatabase.getInstance().billDao()
                    .sumByType(1, month);
            double monthIncome = AppDatabase.getInstance().billDao()
                    .sumByType(2, month);

            tvMonthOut.setText("¥" + amountFormat.format(monthExpense));
            tvMonthIn.setText("¥" + amountFormat.format(monthIncome));
            // Balance is income minus expense and can be negative, in which case the text reads
            // like "¥-50.00".
            tvMonthBalance.setText("¥" + amountFormat.format(monthIncome - monthExpense));

            // 按日期分组
            items.clear();
            if (bills != null && !bills.isEmpty()) {
                // LinkedHashMap keeps dates in the order they first appear in the list returned by
                // getByMonth, so headers follow that order and are not re-sorted here.
                Map<String, List<Bill>> grouped = new LinkedHashMap<>();
                Map<String, double[]> dateStats = new LinkedHashMap<>(); // [expense, income]
                for (Bill b : bills) {
                    // Bills without a date are grouped under a placeholder label, which
                    // formatDateWithWeekday cannot parse and so shows as is.
                    String date = b.billDate != null ? b.billDate : "未知日期";
                    if (!grouped.containsKey(date)) {
                        grouped.put(date, new ArrayList<>());
                        dateStats.put(date, new double[]{0, 0});
                    }
                    grouped.get(date).add(b);
                    // Only type 1 counts as expense; every other type is added to income. For one
                    // date with expenses of 12.5 and 30 and an income of 100, the stats end as
                    // [42.5, 100].
                    if (b.type == 1)
                        dateStats.get(date)[0] += b.amount;
                    else
                        dateStats.get(date)[1] += b.amount;
                }
                for (Map.Entry<String, List<Bill>> entry : grouped.entrySet()) {
                    double[] stats = dateStats.get(entry.getKey());
                    // Each date contributes its summary row first and then its bills, the order
                    // getItemViewType and the header layout rely on.
                    items.add(new DaySummary(entry.getKey(), stats[0], stats[1]));
                    items.addAll(entry.getValue());
                }
            }

            adapter.notifyDataSetChanged();
            // An empty month, or a null result from getByMonth, leaves items empty and shows
            // emptyView in place of the list.
            if (items.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "加载数据失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a category name to an emoji by substring checks taken in order, so the first match
     * wins; "水果零食" returns the fruit icon at the first check before the generic "食" rule is
     * reached. A null or unmatched name gets the note icon.
     */
    public final String categoryIcon(String catName) {
        if (catName == null) return "📝";
        if (catName.contains("水果") || catName.contains("零食")) return "🍎";
        if (catName.contains("餐") || catName.contains("食") || catName.contains("饭")) return "🍽";
        if (catName.contains("交通") || catName.contains("车")) return "🚗";
        if (catName.contains("购物") || catName.contains("买")) return "🛒";
        if (catName.contains("娱乐") || catName.contains("游戏")) return "🎮";
        if (catName.contains("住房") || catName.contains("房租")) return "🏠";
        if (catName.contains("医疗") || catName.contains("健康")) return "💊";
        if (catName.contains("教育") || catName.contains("学习")) return "📚";
        if (catName.contains("通讯") || catName.contains("话费")) return "📱";
        if (catName.contains("工资") || catName.contains("薪")) return "💰";
        if (catName.contains("奖金") || catName.contains("红包")) return "🧧";
        if (catName.contains("理财") || catName.contains("投资")) return "📈";
        if (catName.contains("服饰") || catName.contains("衣")) return "👔";
        if (catName.contains("美容") || catName.contains("化妆")) return "💄";
        if (catName.contains("运动") || catName.contains("健身")) return "🏃";
        if (catName.contains("旅行") || catName.contains("旅游")) return "✈️";
        if (catName.contains("宠物")) return "🐱";
        if (catName.contains("社交") || catName.contains("聚餐")) return "🍻";
        return "📝";
    }

    /**
     * Turns a yyyy-MM-dd string into month-day text plus a weekday, so a date falling on a Monday
     * becomes "MM月dd日 周一"; any parse failure returns the input unchanged.
     */
    private String formatDateWithWeekday(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(date));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
            // array that starts with Sunday.
            String weekDay = new String[]{"周日","周一","周二","周三","周四","周五","周六"}[cal.get(Calendar.DAY_OF_WEEK)-1];
            return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(cal.getTime()) + " " + weekDay;
        } catch (Exception e) { return date; }
    }

    @Override
    public void onResume() {
        super.onResume();
        ax.b().d();
        loadMonth();
    }

    @Override
    public float getSizeInDp() {
        return 360.0F;
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    // ==================== Adapter ====================

    public class ExpenseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Type 0 is a date header and 1 a bill row; onCreateViewHolder inflates the matching
            // layout for each.
            return items.get(position) instanceof DaySummary ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense_date_header, parent, false);
                return new DateHeaderHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense, parent, false);
                return new ExpenseItemHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DateHeaderHolder) {
                DaySummary ds = (DaySummary) items.get(position);
                DateHeaderHolder h = (DateHeaderHolder) holder;
                h.date.setText(formatDateWithWeekday(ds.date));
                StringBuilder sb = new StringBuilder();
                // Zero totals are left out, so a date with only expenses shows just that part, and
                // the two-space separator appears only when both are present.
                if (ds.expense > 0) sb.append("支出 ¥").append(amountFormat.format(ds.expense));
                if (ds.income > 0) {
                    if (sb.length() > 0) sb.append("  ");
                    sb.append("收入 ¥").append(amountFormat.format(ds.income));
                }
                h.summary.setText(sb.toString());
            } else if (holder instanceof ExpenseItemHolder) {
                Bill b = (Bill) items.get(position);
                ExpenseItemHolder h = (ExpenseItemHolder) holder;
                // An empty or null title falls back to the category name, and that in turn to
                // "未分类".
                h.title.setText(b.title != null && !b.title.isEmpty() ? b.title
                        : (b.catName != null ? b.catName : "未分类"));
                h.category.setText(b.catName != null ? b.catName : "未分类");
                // Expense rows are signed "-" and drawn red; any other type is signed "+" and
                // drawn green.
                h.amount.setText((b.type == 1 ? "-" : "+") + "¥" + amountFormat.format(b.amount));
                h.amount.setTextColor(b.type == 1 ? 0xFFFF6B6B : 0xFF51CF66);
                h.icon.setText(categoryIcon(b.catName));
                // The listener captures this row's Bill; after deleting it, loadMonth rebuilds the
                // whole list and the month totals rather than removing one row.
                h.itemView.setOnLongClickListener(v -> {
                    new AlertDialog.Builder(ExpenseActivity.this)
                            .setTitle("删除这笔账吗？")
                            .setPositiveButton("删除", (d, w) -> {
                                AppDatabase.getInstance().billDao()
                                        .delete(b);
                                loadMonth();
                            })
                            .setNegativeButton("取消", null).show();
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class DateHeaderHolder extends RecyclerView.ViewHolder {
            public TextView date, summary;

            public DateHeaderHolder(View v) {
                super(v);
                date = v.findViewById(R.id.tvDate);
                summary = v.findViewById(R.id.tvDaySummary);
            }
        }

        public class ExpenseItemHolder extends RecyclerView.ViewHolder {
            public TextView icon, title, category, amount;

            public ExpenseItemHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.tvCatIcon);
                title = v.findViewById(R.id.tvTitle);
                category = v.findViewById(R.id.tvCatName);
                amount = v.findViewById(R.id.tvAmount);
            }
        }
    }

    /**
     * One date header row: the date string as grouped, plus that date's summed expense and income.
     */
    public static class DaySummary {
        public String date;
        public double expense, income;

        public DaySummary(String date, double expense, double income) {
            this.date = date;
            this.expense = expense;
            this.income = income;
        }
    }
}
