/*
 * Holds one story listing as a mutable bean: title, chapter count kept as text, update time, link,
 * nomination flag, category prefix, source link, id, and a category given as a drawable resource
 * id plus a short text label. The label is derived, not passed in. The six-argument constructor
 * and setImageId pick it from the drawable id with one set of labels, while setImageId_NgonTinh
 * and Story_NgonTinh use a second set for the same ids. The nested Category numbers are what
 * Database writes to storage in place of drawable ids.
 */
package com.jalrino.data;

import com.jalrino.tangthuvien.R;

public class Story
{
	/**
	 * Category drawables; imageId holds one of these, and every label chain below compares imageId
	 * against these fields rather than against the Category numbers.
	 */
	public static final int CanhKy = R.drawable.tl_canhky_selector;
	public static final int DoThi = R.drawable.tl_dothi_selector;
	public static final int DongNhan = R.drawable.tl_dongnhan_selector;// đông nhân
	public static final int DuHi = R.drawable.tl_duhi_selector; 
	public static final int HuyenHuyen = R.drawable.tl_huyenhuyen_selector;  
	public static final int KhoaHuyen = R.drawable.tl_khoahuyen_selector; 
	public static final int KyHuyen = R.drawable.tl_kyhuyen_selector;
	public static final int LichSu = R.drawable.tl_lichsu_selector;
	public static final int LinhDi = R.drawable.tl_linhdi_selector; // linh dị
	public static final int QuanSu = R.drawable.tl_quansu_selector;
	public static final int TienHiep = R.drawable.tl_tienhiep_selector;
	public static final int VoHiep = R.drawable.tl_vohiep_selector;
	public static final int unknown = R.drawable.tl_unknown_selector;
	
	/**
	 * Text keys, one per field below; LINKSOURCE's value is LINK_SOURCE, and the others match
	 * their own constant names.
	 */
	public static final String DANHMUC_PREFIX = "DANHMUC_PREFIX";
	public static final String LINKSOURCE = "LINK_SOURCE";
	public static final String UPDATED_TIME = "UPDATED_TIME";
	public static final String NAME = "NAME";
	public static final String NUM_OF_CHAPTER = "NUM_OF_CHAPTER";
	public static final String IMAGE_NAME = "IMAGE_NAME";
	public static final String IMAGE_ID = "IMAGE_ID";
	public static final String LINK = "LINK";
	public static final String ID = "ID";
	public static final String IS_NOMINATED = "IS_NOMINATED";
	
	private String danhMucPrefix;
	private String linkSource;
	private String updatedTime;
	private String name;
	/**
	 * Chapter count as display text, which may carry comma thousands separators; getNumOfChater
	 * turns it into an int.
	 */
	private String numOfChapter;
	private String imageName;
	/**
	 * A drawable id from the constants above, not a Category number.
	 */
	private int imageId;
	private String link;
	private boolean isNominated;
	private long id;
	
	/**
	 * Fixed numbers 1 to 13 for the categories; Database stores these in its imageid column and
	 * maps them back to the drawables on read, with 13 standing for unknown.
	 */
	public class Category
	{
		public static final int HuyenHuyen = 1;
	    public static final int TienHiep = 2;
	    public static final int DoThi = 3;
	    public static final int KhoaHuyen = 4;
	    public static final int KyHuyen = 5;
	    public static final int VoHiep = 6;
	    public static final int LichSu = 7;
	    public static final int DongNhan =8;
	    public static final int QuanSu = 9;
	    public static final int DuHi = 10;
	    public static final int CanhKy = 11;
	    public static final int LinhDi = 12;
	    public static final int unknown = 13;
	}
	
	
	/**
	 * Copies all ten fields one by one, including the derived imageName, so the copy keeps the
	 * source's label as it was rather than deriving it again from imageId.
	 */
	public Story(Story story){
		this.id = story.getId();
		this.imageId = story.getImageId();
		this.imageName = story.getImageName();
		this.name = story.getName();
		this.numOfChapter = story.getNumOfChapter();
		this.updatedTime = story.getUpdatedTime();
		this.link = story.getLink();
		this.isNominated = story.isNominated();
		this.danhMucPrefix = story.getDanhMucPrefix();
		this.linkSource = story.getLinkSource();
	}
	
	public String getLinkSource(){
		return this.linkSource;
	}
	
	public void setLinkSource(String linkSource){
		this.linkSource = linkSource;
	}
	//bien cua the loai
	public String getDanhMucPrefix()
	{
		return this.danhMucPrefix;
	}
	
	public void setDanhMucPrefix(String danhMucPrefix)
	{
		this.danhMucPrefix = danhMucPrefix;
	}
	
	public boolean isNominated()
	{
		return this.isNominated;
	}
	
	public void setNominated(boolean isNominated)
	{
		this.isNominated = isNominated;
	}
	// so chapter, bo dau phan cach hang nghin
	public int getNumOfChater()
	{
		// Removes thousands separators by splitting on commas and joining the pieces: "1,234"
		// becomes "1234" and parses to 1234. numOfChapter must be set, since the split runs before
		// the try.
		String[] arrStr = this.numOfChapter.split(",");
		String numChapter = "";
		for(String str : arrStr)
			numChapter += str;
		int result = 0;
		// Any joined text that is not a plain int, such as "", "Full" or a value past
		// Integer.MAX_VALUE, lands in the catch, and the method returns 0.
		try{
			result = Integer.parseInt(numChapter);
		}catch (Exception e) {
			
		}
		return result;
	}
	
	public long getId(){
		return this.id;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	//get lien ket
	public String getLink(){
		return this.link;
	}
	
	public void setLink(String link){
		this.link = link;
	}
	//set the loai
	public int getImageId(){
		return this.imageId;
	}
	
	/**
	 * Stores the drawable id and derives imageName from it; for example, DoThi gives "ĐT". An id
	 * matching none of the constants leaves imageName unchanged. KhoaHuyen and KyHuyen both yield
	 * "KH", so the label alone does not tell them apart.
	 */
	public void setImageId(int imageId){
		this.imageId = imageId;
		
		if(imageId == this.HuyenHuyen){
			this.imageName = "HH";
			
		}else if(imageId == this.TienHiep){
			this.imageName = "TH";
		
		}else if(imageId == this.DoThi){
			this.imageName = "ĐT";
			
		}else if(imageId == this.KhoaHuyen){
			this.imageName = "KH";
			
		}else if(imageId == this.KyHuyen){
			this.imageName = "KH";
			
		}else if(imageId == this.VoHiep){
			this.imageName = "VH";
			
		}else if(imageId == this.LichSu){
			this.imageName = "LS";
			
		}else if(imageId == this.DongNhan){
			this.imageName = "DN";
			
		}else if(imageId == this.QuanSu){
			this.imageName = "QS";
			
		}
		else if(imageId == this.DuHi){
			this.imageName = "DH";
			
		}else if(imageId == this.CanhKy){
			this.imageName = "CK";
			
		}else if(imageId == this.LinhDi){
			this.imageName = "LD";
			
		}else if(imageId == this.unknown){
			this.imageName= "Un";
		}
	}
	
	
/**
 * Same flow as setImageId with a second label set for the same drawables: TienHiep gives "CĐ" here
 * instead of "TH". TienHiep and KhoaHuyen share "CĐ", and VoHiep and QuanSu share "NT".
 */
public void setImageId_NgonTinh(int imageId){
		
		this.imageId = imageId;
		
		if(imageId == this.HuyenHuyen){
			this.imageName = "HH";
			
		}else if(imageId == this.TienHiep){
			this.imageName = "CĐ";
		
		}else if(imageId == this.DoThi){
			this.imageName = "HĐ";
			
		}else if(imageId == this.KhoaHuyen){
			this.imageName = "CĐ";
			
		}else if(imageId == this.KyHuyen){
			this.imageName = "DT";
			
		}else if(imageId == this.VoHiep){
			this.imageName = "NT";
			
		}else if(imageId == this.LichSu){
			this.imageName = "TS";
			
		}else if(imageId == this.DongNhan){
			this.imageName = "DN";
			
		}else if(imageId == this.QuanSu){
			this.imageName = "NT";
			
		}
		else if(imageId == this.DuHi){
			this.imageName = "VD";
			
		}else if(imageId == this.CanhKy){
			this.imageName = "XV";
			
		}else if(imageId == this.LinhDi){
			this.imageName = "TL";
			
		}else if(imageId == this.unknown){
			this.imageName= "Un";
		}
	}
	
	//get the tat
	public String getImageName()
	{
		return this.imageName;
	}
	
	/**
	 * Overwrites the derived label directly; a later setImageId call replaces it again when the id
	 * matches a constant.
	 */
	public void setImageName(String image)
	{
		this.imageName = image;
	}
	//get truyen
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	//get chapter
	public String getNumOfChapter()
	{
		return this.numOfChapter;
	}
	
	public void setNumOfChapter(String count)
	{
		this.numOfChapter = count;
	}
	//get time
	public String getUpdatedTime()
	{
		return this.updatedTime;
	}
	
	public void setUpdatedTime(String time)
	{
		this.updatedTime = time;
	}
	
	
	//construct
	public Story()
	{
		
	}
	//set and get du lieu
	public Story (int ImageId, String Name, String NumOfChapter,String UpdateTime, String link, boolean isNominated)
	{
		// Sets six fields and derives imageName with the same labels as setImageId; id,
		// danhMucPrefix and linkSource keep their defaults, 0 and null, until their setters run.
		this.imageId = ImageId;
		this.name = Name;
		this.numOfChapter = NumOfChapter;
		this.updatedTime = UpdateTime;
		this.link = link;
		this.isNominated = isNominated;
		
		if(this.imageId == this.HuyenHuyen){
			this.imageName = "HH";
			
		}else if(this.imageId == this.TienHiep){
			this.imageName = "TH";
		
		}else if(this.imageId == this.DoThi){
			this.imageName = "ĐT";
			
		}else if(this.imageId == this.KhoaHuyen){
			this.imageName = "KH";
			
		}else if(this.imageId == this.KyHuyen){
			this.imageName = "KH";
			
		}else if(this.imageId == this.VoHiep){
			this.imageName = "VH";
			
		}else if(this.imageId == this.LichSu){
			this.imageName = "LS";
			
		}else if(this.imageId == this.DongNhan){
			this.imageName = "DN";
			
		}else if(this.imageId == this.QuanSu){
			this.imageName = "QS";
			
		}
		else if(this.imageId == this.DuHi){
			this.imageName = "DH";
			
		}else if(this.imageId == this.CanhKy){
			this.imageName = "CK";
			
		}else if(this.imageId == this.LinhDi){
			this.imageName = "LD";
			
		}else if(this.imageId == this.unknown){
			this.imageName= "Un";
		}
	}
	
	/**
	 * A void method, not a constructor. It reinitialises six fields of an existing Story and
	 * applies the setImageId_NgonTinh labels, leaving id, danhMucPrefix and linkSource as they
	 * were. For example, on a new Story() with ImageId LichSu, imageName becomes "TS".
	 */
	public void Story_NgonTinh (int ImageId, String Name, String NumOfChapter,String UpdateTime, String link, boolean isNominated)
	{
		this.imageId = ImageId;
		this.name = Name;
		this.numOfChapter = NumOfChapter;
		this.updatedTime = UpdateTime;
		this.link = link;
		this.isNominated = isNominated;
		
		if(this.imageId == this.HuyenHuyen){
			this.imageName = "HH";
			
		}else if(this.imageId == this.TienHiep){
			this.imageName = "CĐ";
		
		}else if(this.imageId == this.DoThi){
			this.imageName = "HĐ";
			
		}else if(this.imageId == this.KhoaHuyen){
			this.imageName = "CĐ";
			
		}else if(this.imageId == this.KyHuyen){
			this.imageName = "DT";
			
		}else if(this.imageId == this.VoHiep){
			this.imageName = "NT";
			
		}else if(this.imageId == this.LichSu){
			this.imageName = "TS";
			
		}else if(this.imageId == this.DongNhan){
			this.imageName = "DN";
			
		}else if(this.imageId == this.QuanSu){
			this.imageName = "NT";
			
		}
		else if(this.imageId == this.DuHi){
			this.imageName = "VD";
			
		}else if(this.imageId == this.CanhKy){
			this.imageName = "XV";
			
		}else if(this.imageId == this.LinhDi){
			this.imageName = "TL";
			
		}else if(this.imageId == this.unknown){
			this.imageName= "Un";
		}
	}
}
