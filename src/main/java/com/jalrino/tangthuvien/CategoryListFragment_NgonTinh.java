/*
 * Shows the same genre list as CategoryListFragment, built from
 * CategoryItem.CreateGategoryList_NgonTinh and shown through CategoryAdapter_NgonTinh. A tap opens
 * TheLoaiActivity with the URL and section prefix from the fragment arguments. Here each genre is
 * sent as a numeric code string instead of a word prefix, and the title carries an " NT" suffix.
 */
package com.jalrino.tangthuvien;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrino.adapters.CategoryAdapter_NgonTinh;
import com.jalrino.data.CategoryItem;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryListFragment_NgonTinh extends Fragment
{

    ListView listView;
    CategoryAdapter_NgonTinh adapter;
    String mPrefix, mUrl;
    ArrayList<CategoryItem> mCategories;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mUrl and mPrefix across rotation without re-reading the
        // arguments.
        setRetainInstance(true);
        // The arguments must be present, since DanhMucActivity sets them before adding the
        // fragment; without them getArguments() is null and this throws.
        mUrl = getArguments().getString(DanhMucFragment.URL);
        mPrefix = getArguments().getString(DanhMucFragment.PREFIX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_categorylist,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The adapter and the click listener share this one list, so a click position maps
        // straight to the item shown at that row.
        mCategories = CategoryItem.CreateGategoryList_NgonTinh();
        adapter = new CategoryAdapter_NgonTinh(getActivity(),
                R.layout.item_category, mCategories);
        listView = (ListView) view.findViewById(R.id.list_categories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(ltnCategory);
    }

    //***********************************
    // Listeners
    //***********************************

    private AdapterView.OnItemClickListener ltnCategory = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1,
                int position, long arg3)
        {
            CategoryItem category = mCategories.get(position);

            String prefix = "";

            // Each genre image maps to a numeric code sent as text. For example,
            // tl_tienhiep_bg_normal gives "1" and tl_linhdi_bg_normal gives "12". Any other image
            // leaves the code empty.
            switch (category.getImageId())
            {
                case R.drawable.tl_canhky_bg_normal:
                    prefix = "10";
                    break;
                case R.drawable.tl_dongnhan_bg_normal:
                    prefix = "4";
                    break;
                case R.drawable.tl_dothi_bg_normal:
                    prefix = "5";
                    break;
                case R.drawable.tl_duhi_bg_normal:
                    prefix = "9";
                    break;
                case R.drawable.tl_huyenhuyen_bg_normal:
                    prefix = "6";
                    break;
                case R.drawable.tl_khoahuyen_bg_normal:
                    prefix = "2";
                    break;
                case R.drawable.tl_kyhuyen_bg_normal:
                    prefix = "3";
                    break;
                case R.drawable.tl_lichsu_bg_normal:
                    prefix = "8";
                    break;
                case R.drawable.tl_linhdi_bg_normal:
                    prefix = "12";
                    break;
                case R.drawable.tl_quansu_bg_normal:
                    prefix = "11";
                    break;
                case R.drawable.tl_tienhiep_bg_normal:
                    prefix = "1";
                    break;
                case R.drawable.tl_vohiep_bg_normal:
                    prefix = "7";
                    break;
                default:
                    break;
            }

            Intent intent = new Intent(getActivity(), TheLoaiActivity.class);
            intent.putExtra("URL", mUrl);
            // The " NT" suffix marks this list's titles apart from those of the plain category
            // list. For example, a category titled "Do thi" is sent as "DO THI NT".
            intent.putExtra("TITLE", category.getTitle().toUpperCase(Locale.UK) + " NT");
            intent.putExtra("PREFIX", prefix);
            // The section prefix is forwarded under its own key, separate from the genre code
            // under "PREFIX".
            intent.putExtra(DanhMucActivity.PREFIX, mPrefix);
            startActivity(intent);
        }
    };
}
