/*
 * Shows a country or region picker: entries are parsed from a Chinese or English raw JSON resource
 * chosen by locale, given a sort letter, sorted and handed to a list adapter. The activity is also
 * the SectionIndexer for its own list. The side bar passes the touched letter to
 * getPositionForSection to scroll the list. The adapter calls the first- and last-position lookups
 * to decide which rows show a letter header and a bottom divider. All of these lookups read the
 * adapter's current items, so they only give useful answers after loadCountryList has filled it,
 * and tapping a row returns that item to the caller and closes the picker.
 */
package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.contactlist.Character2Spell;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 国家地区选择
 */
public class CountryCodeActivity extends BaseActivity2 implements SectionIndexer, AdapterView.OnItemClickListener {
    private CountryCodeAdapter adapter;
    private ListView listView;
    private TextView dialogText;
    private SideBar sideBar;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_country_code);
        setTitle(R.string.txt_region);
        listView = (ListView) findViewById(R.id.list_view);
        // Created with no items; loadCountryList, called at the end of this method, fills it once
        // parsing yields at least one entry.
        adapter = new CountryCodeAdapter(mContext, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        sideBar = (SideBar) findViewById(R.id.contact_list_sidebar);
        dialogText = (TextView) findViewById(R.id.contact_list_dialog);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = getPositionForSection(s.charAt(0));
                // The char is widened to its code, so touching "C" looks up section 67 and gets
                // the first row whose sort letter is C; -1 means no row has that letter and the
                // list stays where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        // Runs after the adapter is created and attached, because loading writes straight into it.
        loadCountryList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 加载国家列表
     */
    private void loadCountryList() {
        JSONObject jsonObj;
        // The data file's language follows the locale, and sortCountries checks the same locale
        // again to pick its comparator.
        if (SystemUtils.isChineseLocale()) {
            jsonObj = JsonUtil.readRawJsonObject(this, R.raw.country_list_zh);
        } else {
            jsonObj = JsonUtil.readRawJsonObject(this, R.raw.country_list_en);
        }

        List<CountryCodeItem> itemList = new ArrayList<>();
        try {
            JSONArray array = jsonObj.getJSONArray("data");
            // Each entry of the "data" array needs string fields region, code and country; a
            // missing one throws JSONException, which ends the loop but keeps the entries already
            // read.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String region = jsonObject.getString("region");
                String code = jsonObject.getString("code");
                String country = jsonObject.getString("country");
                CountryCodeItem item = new CountryCodeItem(region, code, country);
                itemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no entries the adapter is left as created, so the list stays empty.
        if (!SystemUtils.isListEmpty(itemList)) {
            List<CountryCodeItem> sortedCountries = sortCountries(itemList);
            adapter.setItems(sortedCountries);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 对国家列表按名称排序
     */
    private List<CountryCodeItem> sortCountries(List<CountryCodeItem> source) {
        String pinyin;
        for (int i = 0; i < source.size(); i++) {
            pinyin = Character2Spell.getPinYin(source.get(i).mCountry);//获取国家名称的拼音
            // The first character of the spelled name, upper-cased, becomes the group letter: a
            // spelling starting with "b" gives "B", while a digit or symbol fails the [A-Z] test
            // and the item goes under "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();//获取第一个拼音的首字母

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                source.get(i).setSortLetters(sortString.toUpperCase());
            } else {
                source.get(i).setSortLetters("#");
            }
        }
        // 根据A-Z排序
        if (SystemUtils.isChineseLocale()) {
            Collections.sort(source, new PinyinComparator2());
        } else {
            Collections.sort(source, new CountryNameComparator());
        }
        return source;
    }

    /**
     * Linear scan from the top that returns the first index whose upper-cased sort letter equals
     * the section code, or -1 when there is no match or the list is empty.
     */
    @Override
    public int getPositionForSection(int section) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                String sortStr = adapter.getItems().get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the char code of the item's sort letter, for example 66 for "B", and 0 when the
        // list is empty; position must lie inside the list.
        List<CountryCodeItem> items = adapter.getItems();
        if (items != null && items.size() != 0) {
            return items.get(position).getSortLetters().charAt(0);
        }

        return 0;
    }

    //获取要排序的首字母在最后的位置
    public int getLastPositionForSection(int section) {
        // Mirror of getPositionForSection scanning from the end, so it finds the last row of a
        // letter group; bindView uses it to place the group's bottom divider.
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
                String sortStr = adapter.getItems().get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * No section labels are supplied; the side bar and the adapter work with letter codes through
     * the lookup methods instead.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only answers when the adapter has items; the chosen CountryCodeItem goes back under
        // "result_country_code_item" with RESULT_OK before the activity closes.
        if (adapter != null && !SystemUtils.isListEmpty(adapter.getItems())) {
            Intent key = new Intent();
            key.putExtra("result_country_code_item", adapter.getItems().get(position));
            setResult(Activity.RESULT_OK, key);
            finish();
        }
    }

    // 按中文排序规则比较国家名称
    public class PinyinComparator2 implements Comparator<CountryCodeItem> {
        @Override
        public int compare(CountryCodeItem o1, CountryCodeItem o2) {
            // A new collator is obtained for every comparison, and names are compared under the
            // rules of Locale.CHINA.
            Collator collator = Collator.getInstance(Locale.CHINA);
            return collator.compare(o1.mCountry, o2.mCountry);
        }
    }

    public class CountryNameComparator implements Comparator<CountryCodeItem> {
        @Override
        public int compare(CountryCodeItem h1, CountryCodeItem h2) {
            // String.valueOf turns a null name into "null"; compareTo orders by UTF-16 code units,
            // so it is case-sensitive and "Zambia" sorts before "albania".
            return String.valueOf(h1.mCountry).compareTo(String.valueOf(h2.mCountry));
        }
    }


    /**
     * 针对国家地区对应的Adapter
     */
    class CountryCodeAdapter extends LayoutListAdapter<CountryCodeItem> {
        public CountryCodeAdapter(Context context, List<CountryCodeItem> items) {
            super(context, items, R.layout.item_country_code_info_with_sidebar);
        }

        @Override
        public void bindView(ViewHolder viewHolder, CountryCodeItem item, CountryCodeItem lastItem) {
            viewHolder.setText(R.id.item_country_name, item.mCountry);
            int position = indexOf(item);
            // 通过当前的position获取首字母，判断是否是该首字母首次出现的位置
            int section = getSectionForPosition(position);
            // A row is its group's header when it is the first index with its letter: with sorted
            // letters B, B, C, rows 0 and 2 show the letter. Each bind also runs two linear
            // lookups over the whole list.
            if (position == getPositionForSection(section)) {
                viewHolder.findView(R.id.item_alphabet).setVisibility(View.VISIBLE);
                viewHolder.setText(R.id.item_alphabet, item.getSortLetters());
            } else {
                viewHolder.findView(R.id.item_alphabet).setVisibility(View.GONE);
            }

            //判断是否是该组字母最后一个item
            if (position == getLastPositionForSection(section)) {
                // The top line shows on every row, and the bottom line only on the last row of a
                // letter group, so in B, B, C it appears under rows 1 and 2.
                viewHolder.findView(R.id.top_line).setVisibility(View.VISIBLE);
                viewHolder.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
            } else {
                viewHolder.findView(R.id.top_line).setVisibility(View.VISIBLE);
                viewHolder.findView(R.id.bottom_line).setVisibility(View.GONE);
            }
        }
    }
}
