/*
 * Provides the search screen. A search can be started from the text field, the on-screen keyboard,
 * a history or word item, a "title" intent extra or a remote ServerEvent, and each of these ends
 * in openSearchResult. History lives in historyAdapter's data and is stored under KEY_SEARCH as a
 * '#'-joined string. It is read and capped at 20 in init, changed by addSearchHistory and
 * long-press removal, and each change is followed by saveSearchHistory and
 * updateHistoryVisibility. The word grid is written by three sources: remote rankings while the
 * input is empty, a remote related-search request, and the local first-letter list in
 * loadRelatedWords. The last write wins. EventBus registration in init pairs with onDestroy.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.base.GetRequest;
import androidx.base.ApiCallback;
import androidx.base.ServerEvent;
import androidx.base.HttpHeaders;
import androidx.base.ErrorLogger;
import androidx.base.QrCodeEncoder;
import java.util.Collections;
import androidx.base.SmartboxSuggestCallback;
import androidx.base.ServerManager;
import androidx.base.SuggestWordsCallback;
import androidx.base.SpUtils;
import androidx.base.ApiResponse;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.App;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.ui.adapter.PinyinAdapter;
import com.jalrezo.llq.osc.ui.tv.widget.SearchKeyboard;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity {

    public EditText searchInput;
    public TextView searchButton;
    public TextView clearButton;
    public TextView addressText;
    public ImageView qrCodeImage;
    public TextView hotTitle;
    public TvRecyclerView historyGrid;
    /**
     * Its data list is the working copy of the search history. saveSearchHistory writes it back as
     * it stands.
     */
    public PinyinAdapter historyAdapter;
    public TvRecyclerView wordGrid;
    /**
     * Shared by rankings, related-search and local suggestions, all of which replace its data
     * through setWordList.
     */
    public PinyinAdapter wordAdapter;
    public LinearLayout historyLayout;
    public SearchKeyboard keyboard;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ys_search;
    }

    @Override
    public void init() {

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        // 初始化组件
        historyLayout = findViewById(R.id.llHistory);
        searchInput = findViewById(R.id.etSearch);
        searchButton = findViewById(R.id.tvSearch);
        clearButton = findViewById(R.id.tvClear);
        addressText = findViewById(R.id.tvAddress);
        qrCodeImage = findViewById(R.id.ivQRCode);
        hotTitle = findViewById(R.id.tvHotTitle);
        keyboard = findViewById(R.id.keyBoardRoot);

        // 判断设备类型
        boolean isPhone = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        //返回按钮
        View backButton = findViewById(R.id.ivBack);
        if (backButton != null) {
            backButton.setOnClickListener(v -> finish());
        }

        // 手机: 监听键盘搜索键
        if (isPhone) {
            searchInput.setOnEditorActionListener((v, actionId, event) -> {
                // The soft keyboard's search or done action (sent without a KeyEvent) or an Enter
                // key-down starts a search. Other editor actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                        KeyEvent.ACTION_DOWN == event.getAction()) {
                    String text = searchInput.getText().toString();
                    if (!text.trim().isEmpty()) {
                        addSearchHistory(text.trim());
                        openSearchResult(text.trim());
                    }
                    // The key or action is consumed even when the text is blank.
                    return true;
                }
                return false;
            });
        }

        // 初始化历史记录列表
        historyGrid = findViewById(R.id.mGridViewHistory);
        historyGrid.setHasFixedSize(true);
        // Phones get 3 history columns and other devices a single column. The word grid below uses
        // 3 and 2.
        int historySpanCount = isPhone ? 3 : 1;
        historyGrid.setLayoutManager(new V7GridLayoutManager(mContext, historySpanCount));
        historyAdapter = new PinyinAdapter();
        historyGrid.setAdapter(historyAdapter);

        // 设置历史记录点击事件
        historyAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The item goes through addSearchHistory too, so a clicked history entry moves to the
            // front.
            String text = historyAdapter.getItem(position);
            if (!text.trim().isEmpty()) {
                addSearchHistory(text.trim());
                openSearchResult(text.trim());
            }
        });

        // 设置历史记录长按事件 - 删除
        historyAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            String item = historyAdapter.getItem(position);
            // Works on a copy of the adapter data that is then handed back through setNewData.
            // remove(item) drops only the first equal entry.
            List<String> currentData = new ArrayList<>(historyAdapter.getData());
            currentData.remove(item);
            historyAdapter.setNewData(currentData);
            // The removal is persisted at once, so the deleted keyword does not come back on the
            // next load.
            saveSearchHistory();
            updateHistoryVisibility();
            return true;
        });

        // 初始化单词匹配列表
        wordGrid = findViewById(R.id.mGridViewWord);
        wordGrid.setHasFixedSize(true);
        int wordSpanCount = isPhone ? 3 : 2;
        wordGrid.setLayoutManager(new V7GridLayoutManager(mContext, wordSpanCount));
        wordAdapter = new PinyinAdapter();
        wordGrid.setAdapter(wordAdapter);

        // 设置单词点击事件 - 直接开始搜索
        wordAdapter.setOnItemClickListener((adapter, view, position) -> {
            String text = wordAdapter.getItem(position);
            if (!text.trim().isEmpty()) {
                addSearchHistory(text.trim());
                openSearchResult(text.trim());
            }
        });

        // 读取历史记录
        if (SpUtils.prefs == null) {
            // Prefs are created here when still null, so the read below works even before SpUtils
            // has been set up.
            SpUtils.prefs = App.instance.getSharedPreferences("myshow_value", Context.MODE_PRIVATE);
        }
        String history = SpUtils.prefs.getString("KEY_SEARCH", "");

        // For example, "a#b##c#" splits into a, b, an empty string and c, because split drops
        // trailing empties. The empty one is filtered out, leaving [a, b, c]. An empty stored
        // string gives one empty piece and an empty list.
        String[] keywords = history.split("#");
        List<String> keywordList = new ArrayList<>();

        for (String keyword : keywords) {
            if (!TextUtils.isEmpty(keyword.trim())) {
                keywordList.add(keyword.trim());
            }
        }

        // 最多20条记录
        if (keywordList.size() > 20) {
            // Keeps only the first 20, which are the most recent because addSearchHistory inserts
            // at the front. The list is copied so it does not stay a view of the longer one.
            keywordList = new ArrayList<>(keywordList.subList(0, 20));
        }

        historyAdapter.setNewData(keywordList);
        updateHistoryVisibility();

        // 搜索按钮点击事件
        searchButton.setOnClickListener(v -> {
            String text = searchInput.getText().toString();
            if (!text.trim().isEmpty()) {
                addSearchHistory(text.trim());
                openSearchResult(text.trim());
            }
        });

        // 清空按钮点击事件
        clearButton.setOnClickListener(v -> searchInput.setText(""));

        // 设置搜索框焦点监听
        searchInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Gaining focus reloads the rankings, which are shown only while the input is empty.
            if (hasFocus) {
                loadRankings();
            }
        });

        // 设置键盘监听
        keyboard.setOnSearchKeyListener(key -> {
            String oldText = searchInput.getText().toString();
            // For example, "abc" with backspace gives "ab", and an empty field with backspace
            // stays empty. Any other key is appended as is, including "clear" before the next
            // check overrides it.
            String newText = "backspace".equals(key)
                    ? (oldText.isEmpty() ? oldText : oldText.substring(0, oldText.length() - 1))
                    : oldText + key;

            // 清空搜索框
            if ("clear".equals(key)) {
                newText = "";
            }

            // The field is rewritten on every key, so the on-screen keyboard owns the text while
            // it is in use.
            searchInput.setText(newText);

            // 清空时加载排行榜
            if (TextUtils.isEmpty(newText)) {
                // An empty result from backspace or clear brings back the rankings, which show
                // only while the input is empty.
                loadRankings();
            } else {
                // 相关词
                loadRelatedSearch(newText);
                // 更新相关词
                loadRelatedWords(this, newText);
            }
        });

        // 显示地址和二维码
        SourceViewModel sourceViewModel = new ViewModelProvider(this).get(SourceViewModel.class);
        try {
            // Any exception here, or a null or empty address, gives the same fallback text and
            // clears the QR image.
            String address = ServerManager.getInstance().getAddress(false);
            if (address != null && !address.isEmpty()) {
                addressText.setText(String.format("远程搜索使用【同WIFI的】手机/电脑扫描下面二维码或者直接浏览器访问地址\n%s", address));
                // The QR code encodes the same address text as a 300 by 300 bitmap.
                qrCodeImage.setImageBitmap(QrCodeEncoder.encode(address, 300, 300));
            } else {
                addressText.setText("远程搜索功能暂不可用");
                qrCodeImage.setImageBitmap(null);
            }
        } catch (Exception e) {
            addressText.setText("远程搜索功能暂不可用");
            qrCodeImage.setImageBitmap(null);
        }

        Intent intent = getIntent();
        // A caller such as ScreensaverActivity passes "title" to open results at once. The rest of
        // init has already run, and the rankings load below still goes ahead.
        if (intent != null && intent.hasExtra("title")) {
            openSearchResult(intent.getStringExtra("title"));
        }

        // 加载排行榜
        loadRankings();
    }
    /**
     * Hides the history section when the list is empty. The null checks allow calls before the
     * views and adapter exist.
     */
    public final void updateHistoryVisibility() {
        if (historyLayout != null && historyAdapter != null) {
            if (historyAdapter.getData().size() > 0) {
                historyLayout.setVisibility(View.VISIBLE);
            } else {
                historyLayout.setVisibility(View.GONE);
            }
        }
    }

    // 加载排行榜
    public final void loadRankings() {
        HttpHeaders headers = new HttpHeaders();
        // The rankings request is sent with this Referer header.
        headers.put("Referer", "https://www.360kan.com/rank/general");
        String apiUrl = "https://api.web.360kan.com/v1/rank?cat=1";

        GetRequest<String> request = new GetRequest<>(apiUrl);
        request.headers(headers);
        request.execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    ArrayList<String> wordList = new ArrayList<>();
                    // The body is the String returned by convertResponse. A body that is not a
                    // JSON object throws, and the catch below skips any UI update.
                    JsonObject jsonObject = JsonParser.parseString((String) result.body).getAsJsonObject();

                    if (jsonObject.has("data")) {
                        JsonElement dataElement = jsonObject.get("data");
                        // If data is not an array, the list stays empty and the UI is left
                        // unchanged.
                        if (dataElement instanceof JsonArray) {
                            JsonArray keywordArray = dataElement.getAsJsonArray();

                            for (JsonElement keywordElement : keywordArray) {
                                // An element that is not an object throws here, and the whole
                                // response is discarded by the catch.
                                JsonObject keywordObject = keywordElement.getAsJsonObject();
                                if (keywordObject.has("title")) {
                                    String title = keywordObject.get("title").getAsString().trim();
                                    if (!TextUtils.isEmpty(title)) {
                                        wordList.add(title);
                                    }
                                }
                            }
                        }
                    }

                    // 更新UI
                    if (wordList.size() > 0 && searchInput.getText().length() == 0) {
                        // 限制单词数量
                        if (wordList.size() > 20) {
                            wordList = new ArrayList<>(wordList.subList(0, 20));
                        }

                        setHotTitle("热门");
                        setWordList(wordList);
                    }

                } catch (Throwable th) {
                    // Errors are only printed, and the word list keeps its previous contents.
                    th.printStackTrace();
                }
            }

            @Override
            public void onError(ApiResponse result) {
            }

            @Override
            public Object convertResponse(Response response) throws Throwable {
                // Reads the whole body as a string, which onSuccess then parses.
                return response.body().string();
            }
        });

    }
    // 加载相关词
    public final void loadRelatedSearch(String keyword) {

        Log.d("loadRec", "开始检索相关词，关键词: " + keyword);

        // The title is set and the list emptied before the request, so words for an older input
        // are not left on screen.
        setHotTitle("相关词");
        setWordList(new ArrayList<>());

        // The keyword is URI-encoded into the query, and the page size is fixed at 20.
        String apiUrl = "https://tv.aiseet.atianqi.com/i-tvbin/qtv_video/search/get_search_smart_box?format=json&page_num=0&page_size=20&key=" + Uri.encode(keyword);
        new GetRequest<>(apiUrl).execute(new SmartboxSuggestCallback(this, keyword));
    }

    // 加载联想词
    public static void loadSuggestWords(SearchActivity activity, String keyword, ArrayList<String> wordList) {
        // Hands the activity, the caller's list and the keyword to SuggestWordsCallback, which
        // handles the response.
        String apiUrl = "https://suggest.video.iqiyi.com/?if=mobile&key=" + Uri.encode(keyword);
        new GetRequest<>(apiUrl).execute(new SuggestWordsCallback(activity, wordList, keyword));
    }

    // 更新相关词匹配
    public static void loadRelatedWords(SearchActivity activity, String inputText) {
        ArrayList<String> wordList = new ArrayList<>();
        // Only a single-letter input of either case matches a case below. For example, "M" gives
        // the five "m" words, while "ma" falls to default. Default builds from the original
        // inputText, so "Ab" yields "Ab电影", "Ab电视剧", "Ab动漫" and "Ab综艺".
        String searchText = inputText.toLowerCase();

        // 简短的关键词匹配
        switch (searchText) {
            case "m" -> {
                Collections.addAll(wordList, "美人", "魔兽", "漫威", "明朝");
                wordList.add("魔道");
            }
            case "k" -> {
                Collections.addAll(wordList, "柯南", "恐怖", "科幻", "狂飙");
                wordList.add("康熙");
            }
            case "l" -> {
                Collections.addAll(wordList, "琅琊榜", "流浪地球", "亮剑", "龙珠");
                wordList.add("廉政");
            }
            case "a" -> {
                Collections.addAll(wordList, "爱情", "奥特曼", "暗战", "安家");
                wordList.add("阿凡达");
            }
            case "s" -> {
                Collections.addAll(wordList, "三国", "水浒传", "神雕侠侣", "扫黑风暴");
                wordList.add("山海情");
            }
            case "j" -> {
                Collections.addAll(wordList, "金庸", "九州", "绝代双骄", "剑侠");
                wordList.add("警匪");
            }
            case "n" -> {
                Collections.addAll(wordList, "哪吒", "那些年", "逆袭", "你好");
                wordList.add("女神");
            }
            case "r" -> {
                Collections.addAll(wordList, "人民的名义", "如果", "热血", "如懿传");
                wordList.add("人间");
            }
            case "x" -> {
                Collections.addAll(wordList, "西游记", "仙剑奇侠传", "小时代", "笑傲江湖");
                wordList.add("嫌疑人");
            }
            case "w" -> {
                Collections.addAll(wordList, "武林外传", "伪装者", "我的", "王者");
                wordList.add("武侠");
            }
            case "d" -> {
                Collections.addAll(wordList, "大话西游", "大唐", "盗墓笔记", "斗罗大陆");
                wordList.add("谍战");
            }
            case "h" -> {
                Collections.addAll(wordList, "火影忍者", "海贼王", "花千骨", "欢乐颂");
                wordList.add("哈利波特");
            }
            case "y" -> {
                Collections.addAll(wordList, "倚天屠龙记", "延禧攻略", "雍正", "余生");
                wordList.add("英雄");
            }
            case "z" -> {
                Collections.addAll(wordList, "甄嬛传", "知否", "诛仙", "战狼");
                wordList.add("真相");
            }
            case "c" -> {
                Collections.addAll(wordList, "超级飞侠", "楚乔传", "陈情令", "长安");
                wordList.add("超能");
            }
            case "q" -> {
                Collections.addAll(wordList, "青春", "清明", "请回答", "乔家大院");
                wordList.add("奇遇");
            }
            case "b" -> {
                Collections.addAll(wordList, "变形金刚", "北京", "白蛇传", "步步惊心");
                wordList.add("北斗");
            }
            case "t" -> {
                Collections.addAll(wordList, "天龙八部", "唐人街", "特种兵", "天下");
                wordList.add("天行");
            }
            case "e" -> {
                Collections.addAll(wordList, "恶魔", "恶作剧", "恶霸", "恶灵");
                wordList.add("恶之花");
            }
            case "p" -> {
                Collections.addAll(wordList, "破冰行动", "平凡的世界", "破产", "破案");
                wordList.add("破军");
            }
            case "g" -> {
                Collections.addAll(wordList, "功夫", "古装", "宫斗", "灌篮高手");
                wordList.add("鬼灭");
            }
            case "f" -> {
                Collections.addAll(wordList, "复仇", "风云", "封神", "法医");
                wordList.add("飞车");
            }
            default -> {
                // 如果没有匹配的首字母，生成基于输入的相关词
                wordList.add(inputText + "电影");
                wordList.add(inputText + "电视剧");
                wordList.add(inputText + "动漫");
                wordList.add(inputText + "综艺");
            }
        }

        // Every branch above adds at least four words, so the grid is updated for each input.
        if (wordList.size() > 0) {
            // 设置相关词标题并更新列表
            activity.setHotTitle("相关词");
            activity.setWordList(wordList);
        }
    }

    // 打开搜索结果页面
    public final void openSearchResult(String title) {
        Bundle bundle = new Bundle();
        // SearchResultActivity reads the search text from the "searchTitle" key.
        bundle.putString("searchTitle", title);
        jumpActivity(SearchResultActivity.class, bundle);
    }

    // 添加搜索历史
    public final void addSearchHistory(String keyword) {
        // Empty keywords never reach history, so a blank search adds nothing.
        if (TextUtils.isEmpty(keyword)) return;
        if (historyAdapter != null) {
            List<String> currentData = new ArrayList<>(historyAdapter.getData());
            // Move-to-front without duplicates: [x, y, z] plus y gives [y, x, z]. No cap applies
            // here, so the list can pass 20 within a session and is trimmed only when init loads
            // it again.
            currentData.remove(keyword);
            currentData.add(0, keyword);
            historyAdapter.setNewData(currentData);
        }
        // Runs even when historyAdapter is null. saveSearchHistory then returns early, and
        // updateHistoryVisibility does nothing.
        saveSearchHistory();
        updateHistoryVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteSearch(ServerEvent event){
        // Only type 2 events are handled, with the search text in obj. Other types are ignored. A
        // remote search opens results without being added to history.
        if (event.type == 2){
            String text = (String) event.obj;
            openSearchResult(text);
        }
    }

    public final void setWordList(ArrayList<String> wordsList) {
        // Exceptions from setNewData are logged under the setSafeAdapterData tag instead of propagating.
        if (wordAdapter == null) {
            wordAdapter = new PinyinAdapter();
        }
        try {
            wordAdapter.setNewData(wordsList);
        } catch (Exception e) {
            // The error is logged and the word list keeps its previous data.
            ErrorLogger.log(e, new StringBuilder("error: "), "setSafeAdapterData");
        }
    }

    public final void setHotTitle(String text) {
        // The view is looked up lazily in case this runs before init has assigned it.
        if (hotTitle == null) {
            hotTitle = findViewById(R.id.tvHotTitle);
        }
        if (hotTitle != null) {
            hotTitle.setText(text);
        }
    }

    // 保存搜索记录
    public final void saveSearchHistory() {
        if (historyAdapter == null) return;
        List<String> currentData = historyAdapter.getData();
        // An empty history is stored as an empty string, which init reads back as an empty list.
        if (currentData.isEmpty()) {
            SpUtils.put("KEY_SEARCH", "");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String keyword : currentData) {
                if (!TextUtils.isEmpty(keyword)) {
                    // For example, [a, b] is stored as "a#b#". The trailing '#' is harmless
                    // because split in init drops the final empty piece.
                    sb.append(keyword).append("#");
                }
            }
            SpUtils.put("KEY_SEARCH", sb.toString());
        }
    }
}
