/*
 * Collects one new bill and saves it to the app database. The mode comes from the "type" intent
 * extra (1 expense, 2 income); setType swaps the category grid between the expense and income
 * lists and clears any chosen category. A category is picked by tapping the five-column grid or,
 * for expenses, guessed from keywords in the title as it is typed, while date and payment method
 * come from dialogs. saveBill validates the amount and category, inserts the bill and closes the
 * screen, after which ExpenseActivity's onResume shows it.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.AppDatabase;
import androidx.base.Bill;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExpenseAddActivity extends BaseActivity {

    public int type = 1; // 1=支出, 2=收入
    /**
     * Held as yyyy-MM-dd, the format ExpenseActivity parses for its date headers; it starts as
     * today.
     */
    public String selectedDate;
    /**
     * 0 means no category chosen: saveBill refuses to save and autoSelectCategory is allowed to
     * fill it.
     */
    public int selectedCategoryId = 0;
    public String selectedCategoryName = "";
    /**
     * Must match one of payMethodKeys; the default is the key at index 0, so the picker preselects
     * the first label.
     */
    public String payMethod = "wechat";

    public TextView tvTitle, tvCatSelected, tvDate, tvPayMethod, tabExpense, tabIncome;
    public EditText etAmount, etTitle, etRemark;
    public RecyclerView recyclerCategory;
    public CategoryPickerAdapter categoryAdapter;

    public List<CategoryItem> expenseCategories = new ArrayList<>();
    public List<CategoryItem> incomeCategories = new ArrayList<>();
    /**
     * The list the grid actually shows, refilled by setType from one of the two lists above.
     */
    public List<CategoryItem> visibleCategories = new ArrayList<>();

    /**
     * Parallel to payMethodKeys: the label at an index is shown for the key stored at the same
     * index.
     */
    public String[] payMethodLabels = {"微信", "支付宝", "现金", "银行卡", "其他"};
    public String[] payMethodKeys = {"wechat", "alipay", "cash", "card", "other"};
    public int payMethodIndex = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_expense_add;
    }

    @Override
    public void init() {
        // A missing extra defaults to expense mode.
        type = getIntent().getIntExtra("type", 1);
        selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis());

        tvTitle = findViewById(R.id.tvTitle);
        tvCatSelected = findViewById(R.id.tvCatSelected);
        tvDate = findViewById(R.id.tvDate);
        tvPayMethod = findViewById(R.id.tvPayMethod);
        tabExpense = findViewById(R.id.tabExpense);
        tabIncome = findViewById(R.id.tabIncome);
        etAmount = findViewById(R.id.etAmount);
        etTitle = findViewById(R.id.etTitle);
        etRemark = findViewById(R.id.etRemark);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvSave).setOnClickListener(v -> saveBill());

        tabExpense.setOnClickListener(v -> setType(1));
        tabIncome.setOnClickListener(v -> setType(2));

        findViewById(R.id.layoutDate).setOnClickListener(v -> {
            showDatePicker();
        });
        findViewById(R.id.layoutPayMethod).setOnClickListener(v -> {
            showPayMethodPicker();
        });

        recyclerCategory = findViewById(R.id.recyclerCategory);
        recyclerCategory.setLayoutManager(new GridLayoutManager(this, 5));
        categoryAdapter = new CategoryPickerAdapter();
        recyclerCategory.setAdapter(categoryAdapter);

        // 标题输入后自动识别分类
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs after every edit, so typing re-checks keywords, but once a category is set
            // autoSelectCategory leaves it alone.
            @Override public void afterTextChanged(Editable s) {
                autoSelectCategory(s.toString());
            }
        });

        // 默认分类
        initCategories();
        // setType copies from the category lists and notifies categoryAdapter, so it must run
        // after initCategories fills the lists and after the adapter is created above.
        setType(type);

        // The label reads "今天" while selectedDate already holds today's date; picking a date
        // replaces it with the full date.
        tvDate.setText("今天");
    }

    /**
     * Expense ids run 1 to 20 and income ids 101 to 108, so no id appears in both lists; the first
     * five expense ids are the ones autoSelectCategory targets.
     */
    private void initCategories() {
        expenseCategories.add(new CategoryItem(1, "餐饮", "🍽", "#FF6B6B"));
        expenseCategories.add(new CategoryItem(2, "交通", "🚗", "#FF9F43"));
        expenseCategories.add(new CategoryItem(3, "购物", "🛒", "#EE5A24"));
        expenseCategories.add(new CategoryItem(4, "娱乐", "🎮", "#6C5CE7"));
        expenseCategories.add(new CategoryItem(5, "住房", "🏠", "#0984E3"));
        expenseCategories.add(new CategoryItem(6, "医疗", "💊", "#00B894"));
        expenseCategories.add(new CategoryItem(7, "教育", "📚", "#FDCB6E"));
        expenseCategories.add(new CategoryItem(8, "通讯", "📱", "#74B9FF"));
        expenseCategories.add(new CategoryItem(9, "服饰", "👔", "#A29BFE"));
        expenseCategories.add(new CategoryItem(10, "美容", "💄", "#FD79A8"));
        expenseCategories.add(new CategoryItem(11, "运动", "🏃", "#55EFC4"));
        expenseCategories.add(new CategoryItem(12, "社交", "🍻", "#FAB1A0"));
        expenseCategories.add(new CategoryItem(13, "旅行", "✈️", "#81ECEC"));
        expenseCategories.add(new CategoryItem(14, "宠物", "🐱", "#FFEAA7"));
        expenseCategories.add(new CategoryItem(15, "水果零食", "🍎", "#E17055"));
        expenseCategories.add(new CategoryItem(16, "日用品", "🧴", "#DFE6E9"));
        expenseCategories.add(new CategoryItem(17, "数码", "💻", "#636E72"));
        expenseCategories.add(new CategoryItem(18, "办公", "📎", "#B2BEC3"));
        expenseCategories.add(new CategoryItem(19, "维修", "🔧", "#2D3436"));
        expenseCategories.add(new CategoryItem(20, "其他", "📝", "#95A5A6"));

        incomeCategories.add(new CategoryItem(101, "工资", "💰", "#51CF66"));
        incomeCategories.add(new CategoryItem(102, "奖金", "🧧", "#FF6348"));
        incomeCategories.add(new CategoryItem(103, "理财", "📈", "#1E90FF"));
        incomeCategories.add(new CategoryItem(104, "兼职", "💼", "#FF9F43"));
        incomeCategories.add(new CategoryItem(105, "红包", "🧧", "#FF4757"));
        incomeCategories.add(new CategoryItem(106, "报销", "📋", "#2ED573"));
        incomeCategories.add(new CategoryItem(107, "退款", "↩️", "#FFA502"));
        incomeCategories.add(new CategoryItem(108, "其他", "📝", "#95A5A6"));
    }

    /**
     * Besides restyling the tabs, this drops any chosen category, so a category from the previous
     * list cannot be saved with the new type.
     */
    public final void setType(int t) {
        type = t;
        tvTitle.setText(t == 1 ? "记一笔支出" : "记一笔收入");
        // Tab 样式
        if (t == 1) {
            tabExpense.setTextColor(0xFFFF6B6B);
            tabExpense.setBackgroundColor(0x20FF6B6B);
            tabIncome.setTextColor(0xFF999999);
            tabIncome.setBackgroundColor(0x00000000);
            visibleCategories.clear();
            visibleCategories.addAll(expenseCategories);
        } else {
            tabIncome.setTextColor(0xFF51CF66);
            tabIncome.setBackgroundColor(0x2051CF66);
            tabExpense.setTextColor(0xFF999999);
            tabExpense.setBackgroundColor(0x00000000);
            visibleCategories.clear();
            visibleCategories.addAll(incomeCategories);
        }
        selectedCategoryId = 0;
        selectedCategoryName = "";
        tvCatSelected.setText("请选择分类");
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Fills an empty selection from the title: keyword rows are checked in order and row i maps to
     * catIds[i], which is looked up in visibleCategories. For "打车回家", the "车" in the second row
     * gives id 2, 交通. The target ids exist only in the expense list, so in income mode nothing is
     * found and the selection stays empty.
     */
    private void autoSelectCategory(String title) {
        if (title == null || title.isEmpty()) return;
        // 简单关键词匹配
        String[][] keywords = {
            {"餐", "食", "饭", "外卖", "吃", "午餐", "晚餐", "早餐"},
            {"车", "公交", "地铁", "打车", "出租", "加油", "油费"},
            {"超市", "淘宝", "京东", "网购", "拼多多"},
            {"电影", "游戏", "KTV", "酒吧"},
            {"房租", "水电", "物业"},
        };
        int[] catIds = {1, 2, 3, 4, 5};
        for (int i = 0; i < keywords.length; i++) {
            for (String kw : keywords[i]) {
                // The selectedCategoryId check keeps a manual or earlier pick from being
                // overwritten by later typing.
                if (title.contains(kw) && selectedCategoryId == 0) {
                    // Looking the id up in visibleCategories rather than setting it directly keeps
                    // the choice within the current mode's list.
                    for (CategoryItem cat : visibleCategories) {
                        if (cat.id == catIds[i]) {
                            selectedCategoryId = cat.id;
                            selectedCategoryName = cat.name;
                            tvCatSelected.setText(cat.icon + " " + cat.name);
                            tvCatSelected.setTextColor(0xFF333333);
                            categoryAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens on the currently selected date; if selectedDate fails to parse, the Calendar keeps
     * today.
     */
    private void showDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(selectedDate));
        } catch (Exception e) { /* use today */ }

        DatePickerDialog dialog = new DatePickerDialog(this,
                (view, y, m, d) -> {
                    // DatePicker months start at 0, hence m + 1, and zero padding keeps the
                    // yyyy-MM-dd form, so month index 0 and day 5 end in "-01-05".
                    selectedDate = String.format(Locale.getDefault(), "%04d-%02d-%02d", y, m + 1, d);
                    tvDate.setText(selectedDate);
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Preselects the entry whose key equals payMethod, falling back to the first entry if none
     * matches.
     */
    private void showPayMethodPicker() {
        int current = 0;
        for (int i = 0; i < payMethodKeys.length; i++) {
            if (payMethodKeys[i].equals(payMethod)) {
                current = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setSingleChoiceItems(payMethodLabels, current, (d, which) -> {
                    // Key and label are taken at the same index, keeping payMethod and the shown
                    // text in step.
                    payMethod = payMethodKeys[which];
                    tvPayMethod.setText(payMethodLabels[which]);
                    d.dismiss();
                })
                .show();
    }

    /**
     * Checks run in order, and each failure shows a toast and returns: empty amount, unparsable
     * amount, amount of zero or less, then no category. For example "0" is rejected as not above
     * zero and "abc" as unparsable, while "12.5" passes.
     */
    private void saveBill() {
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountStr);
            if (amount <= 0) {
                Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedCategoryId == 0) {
            Toast.makeText(this, "请选择分类", Toast.LENGTH_SHORT).show();
            return;
        }

        Bill b = new Bill();
        b.type = type;
        b.amount = amount;
        b.catId = selectedCategoryId;
        b.catName = selectedCategoryName;
        b.billDate = selectedDate;
        b.payMethod = payMethod;
        // The title may be saved empty; ExpenseActivity then shows the category name in its place.
        b.title = etTitle.getText().toString().trim();
        b.tags = "";
        b.remark = etRemark.getText().toString().trim();
        // Creation time in epoch milliseconds, separate from the user-chosen billDate.
        b.createTime = System.currentTimeMillis();

        try {
            AppDatabase.getInstance().billDao()
                    .insert(b);
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
            // Closing only after a successful insert keeps the form and its input on screen when
            // the insert throws.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public float getSizeInDp() {
        return 360.0F;
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    // ==================== Category Picker Adapter ====================

    public class CategoryPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense_category, parent, false);
            return new CategoryHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CategoryHolder h = (CategoryHolder) holder;
            CategoryItem cat = visibleCategories.get(position);
            h.iconText.setText(cat.icon);
            h.nameText.setText(cat.name);
            // The selected cell is drawn at full opacity with dark text; all others are faded to
            // 0.6 and grey.
            boolean selected = cat.id == selectedCategoryId;
            h.iconBackground.setAlpha(selected ? 1.0f : 0.6f);
            h.nameText.setTextColor(selected ? 0xFF333333 : 0xFF999999);
            // A tap replaces any earlier pick, including one made by autoSelectCategory, and the
            // full refresh clears the old cell's highlight.
            h.itemView.setOnClickListener(v -> {
                selectedCategoryId = cat.id;
                selectedCategoryName = cat.name;
                tvCatSelected.setText(cat.icon + " " + cat.name);
                tvCatSelected.setTextColor(0xFF333333);
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return visibleCategories.size();
        }

        public class CategoryHolder extends RecyclerView.ViewHolder {
            public View iconBackground;
            public TextView iconText, nameText;

            public CategoryHolder(View v) {
                super(v);
                iconBackground = v.findViewById(R.id.iconBg);
                iconText = v.findViewById(R.id.tvIcon);
                nameText = v.findViewById(R.id.tvName);
            }
        }
    }

    /**
     * A picker entry: a numeric id stored as the bill's catId, a display name and an emoji icon.
     */
    public static class CategoryItem {
        public int id;
        public String name, icon;

        public CategoryItem(int id, String name, String icon, String color) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
