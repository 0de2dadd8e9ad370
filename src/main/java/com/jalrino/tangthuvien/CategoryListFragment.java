/*
 * Shows a fixed list of story genres and, when one is tapped, opens TheLoaiActivity for that
 * genre. onCreate reads the listing URL and the section prefix from the fragment arguments.
 * onViewCreated fills the list from CategoryItem.CreateGategoryList. The click listener then turns
 * the tapped item's image resource into a genre prefix string and passes it, with the URL and
 * section prefix, as intent extras.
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

import com.jalrino.adapters.CategoryAdapter;
import com.jalrino.data.CategoryItem;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryListFragment extends Fragment
{

    ListView listView;
    CategoryAdapter adapter;
    String mPrefix, mUrl;
    ArrayList<CategoryItem> mCategories;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onCreate and these argument reads
        // run once per fragment, not once per rotation.
        setRetainInstance(true);
        // Arguments must be set before the fragment is added, because getArguments() is null
        // otherwise and this line would throw; DanhMucActivity's pager adapter supplies both keys.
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

        // The list is rebuilt each time the view is recreated. mCategories must stay the same list
        // the adapter holds, because the click listener indexes it by the clicked position.
        mCategories = CategoryItem.CreateGategoryList();
        adapter = new CategoryAdapter(getActivity(),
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

            // The genre is picked by the item's image resource id, not its title. For example, a
            // tap on the item drawn with tl_dothi_bg_normal sends the prefix do_thi. An image not
            // listed here leaves the prefix as the empty string.
            switch (category.getImageId())
            {
                case R.drawable.tl_canhky_bg_normal:
                    prefix = "canh_ky";
                    break;
                case R.drawable.tl_dongnhan_bg_normal:
                    prefix = "dong_nhan";
                    break;
                case R.drawable.tl_dothi_bg_normal:
                    prefix = "do_thi";
                    break;
                case R.drawable.tl_duhi_bg_normal:
                    prefix = "du_hi";
                    break;
                case R.drawable.tl_huyenhuyen_bg_normal:
                    prefix = "huyen_huyen";
                    break;
                case R.drawable.tl_khoahuyen_bg_normal:
                    prefix = "khoa_huyen";
                    break;
                case R.drawable.tl_kyhuyen_bg_normal:
                    prefix = "ky_huyen";
                    break;
                case R.drawable.tl_lichsu_bg_normal:
                    prefix = "lich_su";
                    break;
                case R.drawable.tl_linhdi_bg_normal:
                    prefix = "linh_di";
                    break;
                case R.drawable.tl_quansu_bg_normal:
                    prefix = "quan_su";
                    break;
                case R.drawable.tl_tienhiep_bg_normal:
                    prefix = "tien_hiep";
                    break;
                case R.drawable.tl_vohiep_bg_normal:
                    prefix = "vo_hiep";
                    break;
                default:
                    break;
            }

            Intent intent = new Intent(getActivity(), TheLoaiActivity.class);
            intent.putExtra("URL", mUrl);
            // Upper-casing with a fixed locale makes the title independent of the device language.
            intent.putExtra("TITLE", category.getTitle().toUpperCase(Locale.UK));
            intent.putExtra("PREFIX", prefix);
            // The section prefix travels under DanhMucActivity.PREFIX ("DANHMUC PREFIX"), a
            // different key from the genre prefix under "PREFIX", so the receiver gets both
            // values.
            intent.putExtra(DanhMucActivity.PREFIX, mPrefix);
            startActivity(intent);
        }
    };
}
