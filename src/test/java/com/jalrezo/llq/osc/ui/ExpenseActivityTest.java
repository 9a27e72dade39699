/*
 * Drives the ledger screen and its add screen end to end under Robolectric. Each test opens
 * ExpenseActivity and clicks a button to record an intent, builds ExpenseAddActivity from that
 * intent, then fills the form and saves it. It then brings the ledger back with a pause and resume
 * and reads the month totals, the bound bill rows and the rows AppDatabase holds for the month
 * key. openLedger must run first, because back and the restart test reuse the controller it
 * stores. The main looper is idled before any list lookup, since holders are bound only after
 * queued work runs.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.base.AppDatabase;
import androidx.base.Bill;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.ExpenseActivity;
import com.jalrezo.llq.osc.ui.activity.ExpenseAddActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExpenseActivityTest extends ServerTestBase {

    /**
     * Controller of the ledger opened last; it stays null until openLedger runs, so back cannot be
     * called before that.
     */
    private ActivityController<ExpenseActivity> ledger;

    private ExpenseActivity openLedger() {
        // setup drives create, start and resume, so the ledger is already showing when it is
        // returned.
        ledger = Robolectric.buildActivity(ExpenseActivity.class).setup();
        return ledger.get();
    }

    /** Comes back to the ledger, as after the add screen closes. */
    private ExpenseActivity back() {
        // Pause then resume replays what the ledger sees when a started screen finishes; idle lets
        // posted work finish before views are read.
        ledger.pause().resume();
        idle();
        return ledger.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The click only records an intent; getNextStartedActivity pops it and the add screen is built
     * from it, so its extras arrive as in the app, and each click pairs with exactly one such
     * call.
     */
    private static ExpenseAddActivity openAdd(ExpenseActivity list, int button) {
        list.findViewById(button).performClick();
        return Robolectric.buildActivity(ExpenseAddActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because the category list binds on the looper; an unbound position gives a null
     * holder and this line would throw.
     */
    private static void pickCategory(ExpenseAddActivity add, int position) {
        idle();
        RecyclerView rv = add.findViewById(R.id.recyclerCategory);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Works on the dialog shown last and uses only the year, month and day of the given calendar,
     * then idles so the chosen date is applied.
     */
    private static void pickDate(ExpenseAddActivity add, Calendar day) {
        add.findViewById(R.id.layoutDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(ExpenseAddActivity add, int id, String text) {
        ((TextView) add.findViewById(id)).setText(text);
    }

    /** Adds an expense of the first category ("餐饮") on the given day through the add screen. */
    private static void addExpense(ExpenseActivity list, String amount, String title, Calendar day) {
        ExpenseAddActivity add = openAdd(list, R.id.btnAddExpense);
        type(add, R.id.etAmount, amount);
        type(add, R.id.etTitle, title);
        pickCategory(add, 0);
        pickDate(add, day);
        // Save finishes the screen only when every check passes, so the assertion below fails here
        // if any field was refused.
        add.findViewById(R.id.tvSave).performClick();
        assertTrue(add.isFinishing());
    }

    /** The bill row whose title shows the given text, or null. */
    private static View row(ExpenseActivity list, String title) {
        // Only laid-out children are searched, so a row scrolled off the list reads as absent;
        // children without tvAmount are skipped, so only bill rows match.
        idle();
        RecyclerView rv = list.findViewById(R.id.recyclerExpense);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (v.findViewById(R.id.tvAmount) != null && title.equals(text(v, R.id.tvTitle))) return v;
        }
        return null;
    }

    /**
     * Moving to day 1 before adding months keeps the month from being skipped: starting on the
     * 31st of a month, day(1, 1) goes to the 1st of that month, then to the 1st of the next, then
     * sets the day.
     */
    private static Calendar day(int monthsFromNow, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c;
    }

    /**
     * Builds the yyyy-MM key that getByMonth takes; Calendar.MONTH counts from 0, so month index 2
     * becomes "-03".
     */
    private static String month(Calendar c) {
        return String.format(Locale.getDefault(), "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    @Test
    public void addsAnExpenseAndAnIncomeToTheMonth() {
        ExpenseActivity list = openLedger();
        // A fresh database holds no bills, so the empty view shows and spending is zero.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals("¥0.00", text(list, R.id.tvMonthOut));

        ExpenseAddActivity add = openAdd(list, R.id.btnAddExpense);
        assertEquals("记一笔支出", text(add, R.id.tvTitle));
        assertEquals("今天", text(add, R.id.tvDate));
        type(add, R.id.etAmount, "12.5");
        type(add, R.id.etTitle, "午餐外卖");
        // No category has been picked, yet the label already names one, and the save below
        // succeeds without pickCategory.
        assertEquals("🍽 餐饮", text(add, R.id.tvCatSelected));
        add.findViewById(R.id.layoutPayMethod).performClick();
        // Item 1 of the pay-method list is stored as alipay, which the loop at the end checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("支付宝", text(add, R.id.tvPayMethod));
        add.findViewById(R.id.tvSave).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        add = openAdd(back(), R.id.btnAddIncome);
        assertEquals("记一笔收入", text(add, R.id.tvTitle));
        type(add, R.id.etAmount, "3000");
        pickCategory(add, 0);
        // Dated the first of this month, so the income lands in the shown month whatever today is.
        pickDate(add, day(0, 1));
        add.findViewById(R.id.tvSave).performClick();
        assertTrue(add.isFinishing());

        list = back();
        assertEquals("¥12.50", text(list, R.id.tvMonthOut));
        assertEquals("¥3,000.00", text(list, R.id.tvMonthIn));
        // Balance is income minus spending, 3000.00 - 12.50 = 2987.50, shown with a thousands
        // separator.
        assertEquals("¥2,987.50", text(list, R.id.tvMonthBalance));
        View expense = row(list, "午餐外卖");
        assertEquals("-¥12.50", text(expense, R.id.tvAmount));
        // The two rows differ in text colour as well as sign.
        assertEquals(0xFFFF6B6B, ((TextView) expense.findViewById(R.id.tvAmount)).getCurrentTextColor());
        assertEquals("🍽", text(expense, R.id.tvCatIcon));
        View income = row(list, "工资"); // no title: the category name shows
        assertEquals("+¥3,000.00", text(income, R.id.tvAmount));
        assertEquals(0xFF51CF66, ((TextView) income.findViewById(R.id.tvAmount)).getCurrentTextColor());
        assertEquals("💰", text(income, R.id.tvCatIcon));

        List<Bill> bills = AppDatabase.getInstance().billDao().getByMonth(month(day(0, 1)));
        assertEquals(2, bills.size());
        // The bill of type 1 is the expense here, the only one with a pay method chosen; the other
        // bill, the income, must carry the picked day as yyyy-MM-dd.
        for (Bill b : bills) {
            if (b.type == 1) assertEquals("alipay", b.payMethod);
            else assertEquals(month(day(0, 1)) + "-01", b.billDate);
        }
    }

    @Test
    public void previousAndNextMonthShowTheirOwnBills() {
        ExpenseActivity list = openLedger();
        // Both bills lie outside the current month, so the current month stays empty after back.
        addExpense(list, "30", "上月", day(-1, 28));
        addExpense(list, "40", "下月", day(1, 1));
        list = back();
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());

        list.findViewById(R.id.ivPrevMonth).performClick();
        Calendar prev = day(-1, 1);
        assertEquals(String.format(Locale.getDefault(), "%04d年%02d月", prev.get(Calendar.YEAR),
                prev.get(Calendar.MONTH) + 1), text(list, R.id.tvMonth));
        assertEquals("¥30.00", text(list, R.id.tvMonthOut));
        assertEquals("-¥30.00", text(row(list, "上月"), R.id.tvAmount));
        assertNull(row(list, "下月"));

        // Two steps forward from the previous month reach the next month.
        list.findViewById(R.id.ivNextMonth).performClick();
        list.findViewById(R.id.ivNextMonth).performClick();
        assertEquals("¥40.00", text(list, R.id.tvMonthOut));
        assertEquals("-¥40.00", text(row(list, "下月"), R.id.tvAmount));
        assertNull(row(list, "上月"));
    }

    @Test
    public void longPressDeletesABillAndTheTotalsFollow() {
        ExpenseActivity list = openLedger();
        addExpense(list, "10", "咖啡", day(0, 1));
        addExpense(list, "5", "面包", day(0, 1));
        list = back();
        assertEquals("¥15.00", text(list, R.id.tvMonthOut));

        // A long press asks for confirmation before anything is deleted.
        row(list, "咖啡").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除这笔账吗？", shadowOf(dialog).getTitle().toString());
        // idle lets the delete and the reload run before the totals are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("¥5.00", text(list, R.id.tvMonthOut));
        assertNull(row(list, "咖啡"));
        assertEquals(1, AppDatabase.getInstance().billDao().getByMonth(month(day(0, 1))).size());
    }

    @Test
    public void billsAreStillThereAfterARestart() {
        ExpenseActivity list = openLedger();
        addExpense(list, "8", "地铁", day(0, 1));
        // The ledger is destroyed and the database singleton is reopened, so the next ledger reads
        // the bill through a new database instance.
        ledger.pause().stop().destroy();

        AppDatabase.getInstance().close();
        AppDatabase.init(RuntimeEnvironment.getApplication()); // what App does at start
        list = openLedger();
        assertEquals("¥8.00", text(list, R.id.tvMonthOut));
        assertEquals("-¥8.00", text(row(list, "地铁"), R.id.tvAmount));
    }

    @Test
    public void badAmountsAndAMissingCategoryAreRefused() {
        ExpenseAddActivity add = openAdd(openLedger(), R.id.btnAddExpense);
        // Each case fails one check: empty, zero, unparsable, then a valid 12 with no category
        // picked. The toast after each click must match.
        String[][] cases = {{"", "请输入金额"}, {"0", "金额必须大于0"}, {"1.2.3", "请输入正确的金额"}, {"12", "请选择分类"}};
        for (String[] c : cases) {
            type(add, R.id.etAmount, c[0]);
            add.findViewById(R.id.tvSave).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // a category picked for an expense is dropped when switching to income
        pickCategory(add, 0);
        add.findViewById(R.id.tabIncome).performClick();
        assertEquals("请选择分类", text(add, R.id.tvCatSelected));
        add.findViewById(R.id.tvSave).performClick();
        assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
        // Refused saves keep the screen open and write nothing for this month.
        assertFalse(add.isFinishing());
        assertTrue(AppDatabase.getInstance().billDao().getByMonth(month(day(0, 1))).isEmpty());
    }
}
