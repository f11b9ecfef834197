/*
 * Shows one stored body-composition measurement. It reads a serialized measurement entity plus the
 * user's sex, birthday and height strings from the launching Intent, and writes the entity's
 * values into text views. It then grades BMI, fat, muscle, visceral fat, basal metabolism, water
 * and bone by parsing those same texts back and comparing them with cutoffs picked by sex,
 * calendar-year age, height or weight; each grade becomes a low, normal, high or ico_dad
 * background on that metric's icon. Tapping a metric row toggles an included panel, which onClick
 * validates and setDetailView fills with two bounds, three labels and one highlighted marker. The
 * views bound in bindViews and the extras read in initData are shared state, so both must be in
 * place before any click arrives.
 */
package com.prideren.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is the click listener for the back arrow and all seven metric rows, so onClick is
 * the one place their taps are dispatched.
 */
public class UserWeightHistoryDetailActivity extends BaseActivity{

    private ImageView mBack;
    private TextView mTitle; //标题，显示测量时间
    private TextView mBalancetext; //	健康指数文本
    private TextView mDoctortext; //	医生点评文本
    private TextView mVisceralfattext; //	内脏脂肪等级文本
    private TextView mScore; //	综合得分
    private TextView mScoretext; //	综合得分文本
    private TextView mTesttext; //	体检分析文本

    /**
     * Metric readouts. After initData sets them, both the icon grading and onClick parse their
     * text back, so the string shown is exactly what gets compared with the cutoffs.
     */
    private TextView mWeight;
    private TextView mFat;
    private TextView mMuscle;
    private TextView mVisceralFat;
    private TextView mBaseMetabolism;
    private TextView mWater;
    private TextView mBone;
    private TextView mBmi;

    /**
     * Four BMI band markers for low, normal, high and the top band; initData makes at most one of
     * them visible.
     */
    private ImageView imgPianShou;
    private ImageView imgBiaoZhun;
    private ImageView imgFeiPang;
    private ImageView imgZhongDu;
    /**
     * One status icon per metric. Its background becomes ico_low, ico_normal, ico_high or, for the
     * top BMI band and for visceral fat outside its two named ranges, ico_dad.
     */
    private ImageView imgWeight;
    private ImageView imgFat;
    private ImageView imgMuscle;
    private ImageView imgVisceralFat;
    private ImageView imgBaseMetabolism;
    private ImageView imgWater;
    private ImageView imgBone;

    /**
     * Tappable rows, one per metric, each handled by its own case in onClick that opens or closes
     * the matching panel below.
     */
    private LinearLayout mWeightLL;
    private LinearLayout mFatLL;
    private LinearLayout mMuscleLL;
    private LinearLayout mVisceralFatLL;
    private LinearLayout mBaseMetabloismLL;
    private LinearLayout mWaterLL;
    private LinearLayout mBoneLL;
    /**
     * Panels that are all instances of the same included layout. onClick treats View.GONE as
     * closed; any other visibility makes the next tap hide the panel.
     */
    private View mWeightView;
    private View mFatView;
    private View mMuscleView;
    private View mVisceralFatView;
    private View mKcalView;
    private View mWaterView;
    private View mBoneView;

    /**
     * Filled once in initData from Intent extras and read again by onClick.
     */
    private WeightUserDetailEntity detailEntity;
    /**
     * endsWith is called on it directly, so this extra must be non-null whenever any metric text
     * that is graded by sex is non-blank.
     */
    private String sex; //以1结尾为男，否则为女
    /**
     * Parsed as yyyy-MM-dd. When parsing fails, the derived age stays 0, which lands in the
     * youngest band of both age tables.
     */
    private String birthday;
    /**
     * Parsed with Double.parseDouble. A blank height skips the muscle icon and makes the muscle
     * row show the no-data toast.
     */
    private String bodyHeight;//身高，用来判断肌肉含量
    @Override
    protected void initContentView(Bundle savedInstanceState) {
        // Sets the layout holding every id that bindViews looks up; a missing id would leave its
        // field null and fail at first use.
        setContentView(R.layout.activity_user_weight_history_detail);
    }

    @Override
    protected void bindViews() {
        // Every field used later is cached here once, since bindListener, initData and onClick all
        // dereference them without null checks.
        mBack = (ImageView) findViewById(R.id.activity_user_weight_hirstory_detail_back);
        mTitle = (TextView) findViewById(R.id.activity_user_weight_hirstory_detail_title);
        mBalancetext = (TextView) findViewById(R.id.activity_weight_detail_balancetext);
        mDoctortext = (TextView) findViewById(R.id.activity_weight_detail_doctortext);
        mVisceralfattext = (TextView) findViewById(R.id.activity_weight_detail_visceralfattext);
        mScore = (TextView) findViewById(R.id.activity_weight_detail_score);
        mScoretext = (TextView) findViewById(R.id.activity_weight_detail_scoretext);
        mTesttext = (TextView) findViewById(R.id.activity_weight_detail_testtext);

        mWeight = (TextView) findViewById(R.id.activity_weight_detail_weight_tv);
        mFat = (TextView) findViewById(R.id.activity_weight_detail_zhifang_tv);
        mMuscle = (TextView) findViewById(R.id.activity_weight_detail_jirou_tv);
        mVisceralFat = (TextView)findViewById(R.id.activity_weight_detail_neizang_tv);
        mBaseMetabolism = (TextView)findViewById(R.id.activity_weight_detail_kcal_tv);
        mWater = (TextView) findViewById(R.id.activity_weight_detail_shuifen_tv);
        mBone = (TextView) findViewById(R.id.activity_weight_detail_guliang_tv);
        mBmi = (TextView) findViewById(R.id.activity_weight_detail_bmi_num);
        // The four BMI markers are looked up but not hidden here, so their starting visibility is
        // whatever the layout declares.
        imgPianShou = (ImageView)findViewById(R.id.activity_weight_detail_pianshou);
        imgBiaoZhun = (ImageView)findViewById(R.id.activity_weight_detail_biaozhun);
        imgFeiPang = (ImageView)findViewById(R.id.activity_weight_detail_feipang);
        imgZhongDu = (ImageView)findViewById(R.id.activity_weight_detail_zhongdu);
        imgWeight = (ImageView)findViewById(R.id.activity_weight_detail_weight_img);
        imgFat = (ImageView)findViewById(R.id.activity_weight_detail_zhifang_img);
        imgMuscle = (ImageView)findViewById(R.id.activity_weight_detail_jirou_img);
        imgVisceralFat = (ImageView)findViewById(R.id.activity_weight_detail_neizang_img);
        imgBaseMetabolism = (ImageView)findViewById(R.id.activity_weight_detail_kcal_img);
        imgWater = (ImageView)findViewById(R.id.activity_weight_detail_water_img);
        imgBone = (ImageView)findViewById(R.id.activity_weight_detail_guliang_img);
        // Row containers that receive the taps; each has a matching panel bound just below.
        mWeightLL = (LinearLayout)findViewById(R.id.activity_weight_detail_weight_ll);
        mFatLL = (LinearLayout)findViewById(R.id.activity_weight_detail_fat_ll);
        mMuscleLL = (LinearLayout)findViewById(R.id.activity_weight_detail_muscle_ll);
        mVisceralFatLL = (LinearLayout)findViewById(R.id.activity_weight_detail_visceralfat_ll);
        mBaseMetabloismLL = (LinearLayout)findViewById(R.id.activity_weight_detail_kcal_ll);
        mWaterLL = (LinearLayout)findViewById(R.id.activity_weight_detail_water_ll);
        mBoneLL = (LinearLayout)findViewById(R.id.activity_weight_detail_bone_ll);

        // Each panel is a copy of one included layout, which lets setDetailView find the same
        // child ids inside whichever panel it is given.
        mWeightView = findViewById(R.id.activity_weight_detail_weight_include);
        mFatView = findViewById(R.id.activity_weight_detail_fat_include);
        mMuscleView = findViewById(R.id.activity_weight_detail_muscle_include);
        mVisceralFatView = findViewById(R.id.activity_weight_detail_visceralfat_include);
        mKcalView = findViewById(R.id.activity_weight_detail_kcal_include);
        mWaterView = findViewById(R.id.activity_weight_detail_water_include);
        mBoneView = findViewById(R.id.activity_weight_detail_bone_include);
    }

    @Override
    protected void bindListener() {
        // The panels themselves get no listener here, so only the rows and the back arrow reach
        // onClick.
        mBack.setOnClickListener(this);
        mWeightLL.setOnClickListener(this);
        mFatLL.setOnClickListener(this);
        mMuscleLL.setOnClickListener(this);
        mVisceralFatLL.setOnClickListener(this);
        mBaseMetabloismLL.setOnClickListener(this);
        mWaterLL.setOnClickListener(this);
        mBoneLL.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // A missing "detail" extra yields null, and the uses just below dereference it, so callers
        // must always pass the entity under this key.
        detailEntity = (WeightUserDetailEntity) getIntent().getSerializableExtra("detail");
        sex = getIntent().getStringExtra("sex");
        birthday = getIntent().getStringExtra("birthday");
        // Height arrives as a string and is parsed only inside the muscle checks, which are
        // guarded by isEmpty.
        bodyHeight = getIntent().getStringExtra("bodyheight");
        // The creation time string is shown as stored, without date formatting.
        mTitle.setText(detailEntity.createtime);
        mBalancetext.setText(detailEntity.balancetext);
        mDoctortext.setText(detailEntity.doctortext);
        mVisceralfattext.setText(detailEntity.visceralfattext);
        mScore.setText(detailEntity.score);
        mScoretext.setText(detailEntity.scoretext);
        mTesttext.setText(detailEntity.testtext);
        // These texts, not the entity fields, are what every later check in this method and in
        // onClick parses, so changing a setText here changes the grading.
        mWeight.setText(detailEntity.weight);
        mFat.setText(detailEntity.fat);
        mMuscle.setText(detailEntity.muscle);
        mVisceralFat.setText(detailEntity.visceralfat);
        mBaseMetabolism.setText(detailEntity.basalmetabolism);
        mWater.setText(detailEntity.water);
        mBone.setText(detailEntity.bone);
        // The bmi text set here feeds both the marker below and the weight row in onClick.
        mBmi.setText(detailEntity.bmi);

        // A null or empty bmi becomes NaN, which matches no band, so no marker shows; a
        // non-numeric bmi throws here. The four bands cover every value: below 18.5, 18.5 up to
        // 24.0, 24.0 up to 28.0, and 28.0 or more.
        Double bmiNum = isEmpty(detailEntity.bmi) ? Double.NaN : Double.parseDouble(detailEntity.bmi);
        if (bmiNum < 18.5){
            imgPianShou.setVisibility(View.VISIBLE);
            // Only the matched band's marker is touched; the other three keep their current
            // visibility.
            imgWeight.setBackgroundResource(R.drawable.ico_low);
        }
        else if(bmiNum >= 18.5 && bmiNum < 24.0){
            // Example: bmi "22.3" fails the first test and passes this one, so the normal marker
            // and ico_normal appear.
            imgBiaoZhun.setVisibility(View.VISIBLE);
            imgWeight.setBackgroundResource(R.drawable.ico_normal);
        }
        else if ( bmiNum >= 24.0 && bmiNum < 28.0){
            // Example: bmi "24.0" belongs here, not to the normal band, because the normal band's
            // top is exclusive.
            imgFeiPang.setVisibility(View.VISIBLE);
            imgWeight.setBackgroundResource(R.drawable.ico_high);
        }
        else if (bmiNum >= 28.0){
            imgZhongDu.setVisibility(View.VISIBLE);
            // ico_dad marks the top band, 28.0 or more, such as a bmi of 31.2.
            imgWeight.setBackgroundResource(R.drawable.ico_dad);
        }

        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        // Age counts calendar years only: the year of today minus the year of birth, ignoring
        // month and day, so a birthday later this year still counts the full difference. Example:
        // born in year Y, any day in year Y+39 gives 39.
        int age = 0;
        // A null or malformed birthday throws inside the try and is swallowed, leaving age at 0.
        try {
            Date shengriDate = sim.parse(birthday);
            Date nowDate = new Date();
             // Date.getYear gives years since 1900 for both dates, so that offset cancels in the
             // difference.
             age = nowDate.getYear() - shengriDate.getYear();
        }
        catch (Exception e){
        }

        //脂肪 0参数
        String zhifang = mFat.getText().toString();
        // Fat uses three age bands (up to 39, over 60, and 40 to 60), each with a low and a high
        // cutoff. At or below the low one is low, at or above the high one is high, and anything
        // between is normal. Example: a male aged 45 with "14.5" is above 11.0 and below 18.0, so
        // ico_normal.
        if (!isEmpty(zhifang)) {
            //男
            if (sex.endsWith("1")) {
                //年龄小于等于39
                if (age <= 39) {
                    if (Double.parseDouble(zhifang) <= 10.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    } else if (Double.parseDouble(zhifang) >= 17.0) {
                        // Example: a male aged 25 with "17.0" reaches this branch, since the high
                        // cutoff is inclusive.
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }
                    //健康
                    else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //年龄大于60
                else if (age > 60) {
                    // The over-60 band is tested before the middle band, so the final else only
                    // sees ages 40 to 60.
                    if (Double.parseDouble(zhifang) <= 13.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    } else if (Double.parseDouble(zhifang) >= 20.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //年龄40~60
                else {
                    // Example: a male aged 50 with "11.0" sits at the inclusive low cutoff, so
                    // ico_low.
                    if (Double.parseDouble(zhifang) <= 11.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    } else if (Double.parseDouble(zhifang) >= 18.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
            }
            //女
            else {
                //年龄小于等于39
                if (age <= 39) {
                    // Example: a female aged 30 with "28.0" gets ico_high, while "27.9" is normal
                    // and "20.0" low.
                    if (Double.parseDouble(zhifang) <= 20.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(zhifang) >= 28.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //年龄大于60
                else if (age > 60) {
                    // Example: a female aged 65 with "25" is above 22.0 and below 30.0, so normal.
                    if (Double.parseDouble(zhifang) <= 22.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(zhifang) >= 30.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //年龄40~60
                else {
                    // This band receives every age from 40 to 60 inclusive, including exactly 60.
                    if (Double.parseDouble(zhifang) <= 21.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(zhifang) >= 29.0) {
                        imgFat.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgFat.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
            }

        }

        //肌肉 1参数
        String jirou = mMuscle.getText().toString();
        // Muscle bands come from bodyHeight rather than age, and both cutoffs are strict, so a
        // value equal to either cutoff is normal. Both height and muscle must be non-blank.
        // Example: a male of height "165" with muscle "44.0" is not below 44.0 and not above 52.4,
        // so ico_normal.
        if (!isEmpty(bodyHeight) && !isEmpty(jirou)) {
            //男
            if (sex.endsWith("1")) {
                //身高小于160
                if (Double.parseDouble(bodyHeight) < 160.0) {

                    // Male heights split into under 160, over 170, and 160 to 170 inclusive, the
                    // last taking the final else.
                    if (Double.parseDouble(jirou) < 38.5) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jirou) > 46.5) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //身高大于170
                else if (Double.parseDouble(bodyHeight) > 170.0) {

                    // Example: a male of height 175 with "48" is below 49.4, so ico_low.
                    if (Double.parseDouble(jirou) < 49.4) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jirou) > 59.4) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);
                    }else{
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //身高在160~170
                else {

                    // Example: a male of height 170 lands here, since 170 is not above 170.0;
                    // muscle "52.4" is still normal.
                    if (Double.parseDouble(jirou) < 44.0) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jirou) > 52.4) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
            }
            //女
            else {

                //身高小于150
                if (Double.parseDouble(bodyHeight) < 150.0) {

                    if (Double.parseDouble(jirou) < 29.1) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);

                    }else if (Double.parseDouble(jirou) > 34.7) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);

                    }else {
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);

                    }
                }
                //身高大于160
                else if (Double.parseDouble(bodyHeight) > 160.0) {

                    // Example: a female of height 165 with "43" exceeds 42.5, so ico_high.
                    if (Double.parseDouble(jirou) < 36.5) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);

                    }else if (Double.parseDouble(jirou) > 42.5) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);

                    }else{
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);

                    }
                }
                //身高在150~160
                else {

                    // Example: a female of height 155 with "33" lies between 32.9 and 37.5, so
                    // ico_normal.
                    if (Double.parseDouble(jirou) < 32.9) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_low);

                    }else if (Double.parseDouble(jirou) > 37.5) {
                        imgMuscle.setBackgroundResource(R.drawable.ico_high);

                    }else {
                        imgMuscle.setBackgroundResource(R.drawable.ico_normal);

                    }
                }
            }

        }

        //内脏 2参数
        String neizang = mVisceralFat.getText().toString();
        // Only 1 to 9 inclusive is normal and 10 to 15 inclusive is high; every other number, such
        // as 0 or 20, gets ico_dad. No sex or age is involved.
        if (!isEmpty(neizang)){
            if (Double.parseDouble(neizang) >= 1 && Double.parseDouble(neizang) <= 9){
                imgVisceralFat.setBackgroundResource(R.drawable.ico_normal);

            }else if (Double.parseDouble(neizang) >= 10 && Double.parseDouble(neizang) <= 15){
                // Example: "15" is high, while "16" drops to the else and gets ico_dad.
                imgVisceralFat.setBackgroundResource(R.drawable.ico_high);

            }else {
                imgVisceralFat.setBackgroundResource(R.drawable.ico_dad);

            }
        }

        //基础代谢 3参数
        int jiChuAge = 0;
        SimpleDateFormat jiChuSim = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date shengriDate = jiChuSim.parse(birthday);
            Date nowDate = new Date();
                 jiChuAge = nowDate.getYear() - shengriDate.getYear();
        }
        catch (Exception e){
        }
        String jichudaixie = mBaseMetabolism.getText().toString();
        // Basal metabolism has one cutoff per sex and age band: below it is low, above it is high,
        // and only a value exactly equal to it is normal. Age bands are up to 29, 30 to 49, 50 to
        // 69, and the final else, which takes 70 and over. Example: a male aged 35 with "1480" is
        // below 1500, so ico_low.
        if (!isEmpty(jichudaixie)){
            //男
            if (sex.endsWith("1")){
                //年龄 <= 29
                if (jiChuAge <= 29){
                    if (Double.parseDouble(jichudaixie) < 1550){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1550){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //30 ~ 49
                else if (jiChuAge >= 30 && jiChuAge <= 49){
                    if (Double.parseDouble(jichudaixie) < 1500){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1500){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //50 ~ 69
                else if (jiChuAge >= 50 && jiChuAge <= 69){
                    // Example: a male aged 60 with "1350" equals the cutoff, so ico_normal.
                    if (Double.parseDouble(jichudaixie) < 1350){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1350){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //其他年龄
                else{
                    // Example: a male aged 72 with "1300" is above 1220, so ico_high.
                    if (Double.parseDouble(jichudaixie) < 1220){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1220){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
            }
            //女
            else {
                //年龄 <= 29
                if (jiChuAge <= 29){
                    // Example: a female aged 25 with "1210" equals the cutoff exactly and is the
                    // only value given ico_normal in this band.
                    if (Double.parseDouble(jichudaixie) < 1210){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1210){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //30 ~ 49
                else if (jiChuAge >= 30 && jiChuAge <= 49){
                    if (Double.parseDouble(jichudaixie) < 1170){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1170){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //50 ~ 69
                else if (jiChuAge >= 50 && jiChuAge <= 69){
                    if (Double.parseDouble(jichudaixie) < 1110){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1110){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
                //其他年龄
                else{
                    if (Double.parseDouble(jichudaixie) < 1010){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_low);
                    }else if (Double.parseDouble(jichudaixie) > 1010){
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_high);
                    }else {
                        imgBaseMetabolism.setBackgroundResource(R.drawable.ico_normal);
                    }
                }
            }
        }

        //水   4参数
        String shuifen = mWater.getText().toString();
        // Water uses sex only: male normal is 55 to 65 and female normal is 45 to 60, with both
        // ends inclusive. Example: a female with "60.5" exceeds 60, so ico_high.
        if (!isEmpty(shuifen)){
            //男
            if (sex.endsWith("1")){
                if (Double.parseDouble(shuifen) < 55){
                    imgWater.setBackgroundResource(R.drawable.ico_low);

                }else if (Double.parseDouble(shuifen) > 65){
                    imgWater.setBackgroundResource(R.drawable.ico_high);

                }else {
                    imgWater.setBackgroundResource(R.drawable.ico_normal);

                }
            }
            //女
            else{
                // Example: a female with "45" is not below 45, so ico_normal.
                if (Double.parseDouble(shuifen) < 45){
                    imgWater.setBackgroundResource(R.drawable.ico_low);

                }else if (Double.parseDouble(shuifen) > 60){
                    imgWater.setBackgroundResource(R.drawable.ico_high);

                }else {
                    imgWater.setBackgroundResource(R.drawable.ico_normal);

                }
            }
        }

        //骨量   5参数
        String tizhong = mWeight.getText().toString();
        // The bone icon is chosen by weight band, and only when both weight and bone are given.
        if (!isEmpty(tizhong) && !isEmpty(mBone.getText().toString())){
            //男
            if (sex.endsWith("1")){
                //体重 <60.0
                if (Double.parseDouble(tizhong) < 60.0){
                        // Male weight bands cover every number: under 60, 60 up to 75, and 75 or
                        // more. In this lightest band the normal top of 3.0 is inclusive, while
                        // the two heavier bands use an exclusive top.
                        if (Double.parseDouble(mBone.getText().toString()) < 2.0){
                            imgBone.setBackgroundResource(R.drawable.ico_low);

                        }else if (Double.parseDouble(mBone.getText().toString()) >= 2.0
                                &&Double.parseDouble(mBone.getText().toString()) <= 3.0){
                            imgBone.setBackgroundResource(R.drawable.ico_normal);

                        }else{
                            imgBone.setBackgroundResource(R.drawable.ico_high);

                        }
                }
                //体重 60-74.9
                else if(Double.parseDouble(tizhong) >= 60.0
                    && Double.parseDouble(tizhong) < 75.0){
                        // Example: weight 70 with bone "3.4" is not below 3.4, so it falls to the
                        // high else.
                        if (Double.parseDouble(mBone.getText().toString()) < 2.4){
                            imgBone.setBackgroundResource(R.drawable.ico_low);

                        }else if (Double.parseDouble(mBone.getText().toString()) >= 2.4
                                &&Double.parseDouble(mBone.getText().toString()) < 3.4){
                            imgBone.setBackgroundResource(R.drawable.ico_normal);

                        }else{
                            imgBone.setBackgroundResource(R.drawable.ico_high);

                        }
                }
                //体重 >=75.0
                else if (Double.parseDouble(tizhong) >= 75.0){
                        // Example: weight 80 with bone "2.7" is normal, and "2.6" is low.
                        if (Double.parseDouble(mBone.getText().toString()) < 2.7){
                            imgBone.setBackgroundResource(R.drawable.ico_low);

                        }else if (Double.parseDouble(mBone.getText().toString()) >= 2.7
                                &&Double.parseDouble(mBone.getText().toString()) < 3.7){
                            imgBone.setBackgroundResource(R.drawable.ico_normal);

                        }else{
                            imgBone.setBackgroundResource(R.drawable.ico_high);

                        }
                }
            }
            //女
            else{
                //体重 <45
                if (Double.parseDouble(tizhong) < 45){
                            // Female bands are under 45, 45 to 60 inclusive, and over 60, each
                            // with a normal range inclusive at both ends. Example: weight 50 with
                            // bone "2.5" is normal and "2.6" is high.
                            if (Double.parseDouble(mBone.getText().toString()) < 1.5){
                                imgBone.setBackgroundResource(R.drawable.ico_low);

                            }else if (Double.parseDouble(mBone.getText().toString()) >= 1.5
                                    &&Double.parseDouble(mBone.getText().toString()) <= 2.1){
                                imgBone.setBackgroundResource(R.drawable.ico_normal);

                            }else{
                                imgBone.setBackgroundResource(R.drawable.ico_high);

                            }
                }
                //体重 45-60
                else if(Double.parseDouble(tizhong) >= 45
                        && Double.parseDouble(tizhong) <= 60){
                            // This band takes both 45 and 60 exactly, since both ends are
                            // inclusive.
                            if (Double.parseDouble(mBone.getText().toString()) < 1.9){
                                imgBone.setBackgroundResource(R.drawable.ico_low);

                            }else if (Double.parseDouble(mBone.getText().toString()) >= 1.9
                                    &&Double.parseDouble(mBone.getText().toString()) <= 2.5){
                                imgBone.setBackgroundResource(R.drawable.ico_normal);

                            }else{
                                imgBone.setBackgroundResource(R.drawable.ico_high);

                            }
                }
                //体重 >60.0
                else if (Double.parseDouble(tizhong) > 60.0){
                            // Example: weight 62 with bone "2.1" is below 2.2, so ico_low.
                            if (Double.parseDouble(mBone.getText().toString()) < 2.2){
                                imgBone.setBackgroundResource(R.drawable.ico_low);

                            }else if (Double.parseDouble(mBone.getText().toString()) >= 2.2
                                    &&Double.parseDouble(mBone.getText().toString()) <= 2.8){
                                imgBone.setBackgroundResource(R.drawable.ico_normal);

                            }else{
                                imgBone.setBackgroundResource(R.drawable.ico_high);

                            }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are matched against R constants; an id with no case does nothing.
        switch (v.getId()) {
            case R.id.activity_user_weight_hirstory_detail_back:
                // Closes the screen without setting any result.
                finish();
                break;
            case R.id.activity_weight_detail_weight_ll:
                // The weight row is graded on the bmi text, not on weight. Example: bmi "18.5"
                // gives 0, "24" gives 1, and "24.1" gives 2.
                if (mWeightView.getVisibility() == View.GONE) {
                    String bmi = mBmi.getText().toString();
                    // Only the exact string "0" counts as missing; "0.0" passes and is graded.
                    if (!isEmpty(bmi) && !bmi.equals("0")) {
                        int colorType;
                        if (Double.parseDouble(bmi) <= 18.5) {
                            colorType = 0;
                        } else if (Double.parseDouble(bmi) > 24) {
                            colorType = 2;
                        } else {
                            colorType = 1;
                        }
                        // The bounds and band names are fixed for every user; colorType alone
                        // decides which marker lights.
                        setDetailView(mWeightView, "18.5", "24", "偏瘦", "健康", "偏胖", colorType);
                        mWeightView.setVisibility(View.VISIBLE);
                    } else {
                        // The panel stays GONE, so the next tap runs this check again.
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    // Closing needs no data, so a panel opened earlier can always be hidden.
                    mWeightView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_fat_ll:
                if (mFatView.getVisibility() == View.GONE) {
                    // Age is rebuilt from birthday on every open, in the same calendar-year way as
                    // in initData, with 0 when parsing fails.
                    int age = 0;
                    SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date shengriDate = sim.parse(birthday);
                        Date nowDate = new Date();
                        age = nowDate.getYear() - shengriDate.getYear();
                    } catch (Exception e) {
                    }

                    //脂肪 0参数
                    String zhifang = mFat.getText().toString();
                    // Same sex and age bands and cutoffs as the fat icon. The bounds passed are
                    // the whole numbers just inside the cutoffs: a male up to 39 is blue at 10 or
                    // less and orange at 17 or more, so the range shown is 11 to 16.
                    if (!isEmpty(zhifang) && !zhifang.equals("0")) {
                        //男
                        if (sex.endsWith("1")) {
                            //年龄小于等于39
                            if (age <= 39) {
                                int colorType;
                                if (Double.parseDouble(zhifang) <= 10.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 17.0) {
                                    colorType = 2;
                                } else {
                                    colorType = 1;
                                }
                                setDetailView(mFatView, "11", "16", "偏瘦", "健康", "偏胖", colorType);
                            }
                            //年龄大于60
                            else if (age > 60) {
                                int colorType ;
                                if (Double.parseDouble(zhifang) <= 13.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 20.0) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male aged 65 with "19.5" is under 20.0, so colorType
                                // 1 against a shown range of 14 to 19.
                                setDetailView(mFatView, "14", "19", "偏瘦", "健康", "偏胖", colorType);
                            }
                            //年龄40~60
                            else {
                                int colorType;
                                if (Double.parseDouble(zhifang) <= 11.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 18.0) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male aged 50 with "18" reaches the inclusive high
                                // cutoff, so colorType 2 against a shown range of 12 to 17.
                                setDetailView(mFatView, "12", "17", "偏瘦", "健康", "偏胖", colorType);
                            }
                        }
                        //女
                        else {
                            //年龄小于等于39
                            if (age <= 39) {
                                int colorType;
                                if (Double.parseDouble(zhifang) <= 20.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 28.0) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a female aged 30 with "21" is above 20.0 and below
                                // 28.0, so colorType 1.
                                setDetailView(mFatView, "21", "27", "偏瘦", "健康", "偏胖", colorType);
                            }
                            //年龄大于60
                            else if (age > 60) {
                                int colorType;
                                if (Double.parseDouble(zhifang) <= 22.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 30.0) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mFatView, "23", "29", "偏瘦", "健康", "偏胖", colorType);
                            }
                            //年龄40~60
                            else {
                                int colorType;
                                if (Double.parseDouble(zhifang) <= 21.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(zhifang) >= 29.0) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Ages 40 to 60, including 60, use this branch, as in the icon
                                // logic.
                                setDetailView(mFatView, "22", "28", "偏瘦", "健康", "偏胖", colorType);
                            }
                        }
                        // Shown once, after either sex branch has filled the panel.
                        mFatView.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    mFatView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_muscle_ll:
                if (mMuscleView.getVisibility() == View.GONE) {
                    //肌肉 1参数
                    String jirou = mMuscle.getText().toString();
                    // Same height bands and strict cutoffs as the muscle icon, and here the bounds
                    // shown are the cutoffs themselves. Height must also be non-blank, or the
                    // toast appears even when muscle has a value.
                    if (!isEmpty(bodyHeight) && !isEmpty(jirou) && !jirou.equals("0")) {
                        //男
                        if (sex.endsWith("1")) {
                            //身高小于160
                            if (Double.parseDouble(bodyHeight) < 160.0) {
                                int colorType;
                                if (Double.parseDouble(jirou) < 38.5) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 46.5) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male under 160 with "40" lies inside 38.5 to 46.5, so
                                // the green marker shows.
                                setDetailView(mMuscleView, "38.5", "46.5", "偏低", "正常", "偏高", colorType);
                            }
                            //身高大于170
                            else if (Double.parseDouble(bodyHeight) > 170.0) {
                                int colorType;
                                if (Double.parseDouble(jirou) < 49.4) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 59.4) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male taller than 170 with "60" exceeds 59.4, so
                                // colorType 2.
                                setDetailView(mMuscleView, "49.4", "59.4", "偏低", "正常", "偏高", colorType);
                            }
                            //身高在160~170
                            else {
                                int colorType;
                                if (Double.parseDouble(jirou) < 44.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 52.4) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mMuscleView, "44", "52.4", "偏低", "正常", "偏高", colorType);
                            }
                        }
                        //女
                        else {
                            //身高小于150
                            if (Double.parseDouble(bodyHeight) < 150.0) {
                                int colorType;
                                if (Double.parseDouble(jirou) < 29.1) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 34.7) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mMuscleView, "29.1", "34.7", "偏低", "正常", "偏高", colorType);
                            }
                            //身高大于160
                            else if (Double.parseDouble(bodyHeight) > 160.0) {
                                int colorType;
                                if (Double.parseDouble(jirou) < 36.5) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 42.5) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a female taller than 160 with "36" is below 36.5, so
                                // colorType 0.
                                setDetailView(mMuscleView, "36.5", "42.5", "偏低", "正常", "偏高", colorType);
                            }
                            //身高在150~160
                            else {
                                int colorType;
                                if (Double.parseDouble(jirou) < 32.9) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jirou) > 37.5) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Female heights of exactly 150 or 160 use this branch.
                                setDetailView(mMuscleView, "32.9", "37.5", "偏低", "正常", "偏高", colorType);
                            }
                        }
                        // One show call serves all six height branches.
                        mMuscleView.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    mMuscleView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_visceralfat_ll:
                if (mVisceralFatView.getVisibility() == View.GONE) {
                    //内脏 2参数
                    String neizang = mVisceralFat.getText().toString();
                    // Here colorType 0 is the normal band 1 to 9, 1 is 10 to 15, and 2 is
                    // everything else; the labels 正常, 偏高, 严重偏高 match that order. Example: "12"
                    // gives 1 and "18" gives 2.
                    if (!isEmpty(neizang) && !neizang.equals("0")) {

                        int colorType;
                        if (Double.parseDouble(neizang) >= 1 && Double.parseDouble(neizang) <= 9) {
                            colorType = 0;
                        } else if (Double.parseDouble(neizang) >= 10 && Double.parseDouble(neizang) <= 15) {
                            colorType = 1;
                        } else {
                            colorType = 2;
                        }
                        // Only the upper range, 10 to 15, is written as bounds; the normal band
                        // has no bound of its own.
                        setDetailView(mVisceralFatView, "10", "15", "正常", "偏高", "严重偏高", colorType);
                        mVisceralFatView.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    mVisceralFatView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_kcal_ll:
                if (mKcalView.getVisibility() == View.GONE) {
                    // Age is rebuilt as in the fat case, falling back to 0.
                    int age = 0;
                    SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date shengriDate = sim.parse(birthday);
                        Date nowDate = new Date();
                        age = nowDate.getYear() - shengriDate.getYear();
                    } catch (Exception e) {
                    }

                    //基础代谢 3参数
                    String jichudaixie = mBaseMetabolism.getText().toString();
                    // Each kcal band has a single cutoff, so both bounds passed are that same
                    // number, and only a value equal to it gets colorType 1.
                    if (!isEmpty(jichudaixie) && !jichudaixie.equals("0")) {
                        //男
                        if (sex.endsWith("1")) {
                            //年龄 <= 29
                            if (age <= 29) {
                                int colorType ;
                                if (Double.parseDouble(jichudaixie) < 1550) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1550) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male aged 20 with "1600" exceeds 1550, so colorType
                                // 2.
                                setDetailView(mKcalView, "1550", "1550", "偏低", "正常", "偏高", colorType);
                            }
                            //30 ~ 49
                            else if (age >= 30 && age <= 49) {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1500) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1500) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mKcalView, "1500", "1500", "偏低", "正常", "偏高", colorType);
                            }
                            //50 ~ 69
                            else if (age >= 50 && age <= 69) {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1350) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1350) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a male aged 69 still uses 1350; at 70 he moves to the
                                // final else with 1220.
                                setDetailView(mKcalView, "1350", "1350", "偏低", "正常", "偏高", colorType);
                            }
                            //其他年龄
                            else {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1220) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1220) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mKcalView, "1220", "1220", "偏低", "正常", "偏高", colorType);
                            }
                        }
                        //女
                        else {
                            //年龄 <= 29
                            if (age <= 29) {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1210) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1210) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a female aged 29 uses 1210, while at 30 she switches to
                                // 1170.
                                setDetailView(mKcalView, "1210", "1210", "偏低", "正常", "偏高", colorType);
                            }
                            //30 ~ 49
                            else if (age >= 30 && age <= 49) {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1170) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1170) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mKcalView, "1170", "1170", "偏低", "正常", "偏高", colorType);
                            }
                            //50 ~ 69
                            else if (age >= 50 && age <= 69) {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1110) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1110) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                // Example: a female aged 55 with "1100" is below 1110, so
                                // colorType 0.
                                setDetailView(mKcalView, "1110", "1110", "偏低", "正常", "偏高", colorType);
                            }
                            //其他年龄
                            else {
                                int colorType;
                                if (Double.parseDouble(jichudaixie) < 1010) {
                                    colorType = 0;
                                } else if (Double.parseDouble(jichudaixie) > 1010) {
                                    colorType = 2;
                                }  else {
                                    colorType = 1;
                                }
                                setDetailView(mKcalView, "1010", "1010", "偏低", "正常", "偏高", colorType);
                            }
                        }
                        // One show call serves all eight age and sex branches.
                        mKcalView.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    mKcalView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_water_ll:
                if (mWaterView.getVisibility() == View.GONE) {
                    // Read before the check, like the other rows, so the toast covers blank text
                    // and "0" alike.
                    String shuifen = mWater.getText().toString();
                    //水   4参数
                    if (!isEmpty(shuifen) && !shuifen.equals("0")) {
                        //男
                        if (sex.endsWith("1")) {
                            int colorType;
                            // The inclusive ends match the icon: "55" and "65" both give colorType
                            // 1.
                            if (Double.parseDouble(shuifen) < 55) {
                                colorType = 0;
                            } else if (Double.parseDouble(shuifen) > 65) {
                                colorType = 2;
                            }  else {
                                colorType = 1;
                            }
                            setDetailView(mWaterView, "55", "65", "偏低", "正常", "偏高", colorType);
                            // Unlike most rows, visibility is set inside each sex branch rather
                            // than once after both.
                            mWaterView.setVisibility(View.VISIBLE);
                        }
                        //女
                        else {
                            int colorType;
                            if (Double.parseDouble(shuifen) < 45) {
                                colorType = 0;
                            } else if (Double.parseDouble(shuifen) > 60) {
                                colorType = 2;
                            }  else {
                                colorType = 1;
                            }
                            setDetailView(mWaterView, "45", "60", "偏低", "正常", "偏高", colorType);
                            mWaterView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Covers blank text and exactly "0"; the panel stays GONE.
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    mWaterView.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_weight_detail_bone_ll:
                if (mBoneView.getVisibility() == View.GONE) {
                    // Both weight and bone must be given. Bone text that is non-numeric throws in
                    // Double.parseDouble.
                    String tizhong = mWeight.getText().toString();
                    //骨量   5参数
                    if (!isEmpty(tizhong) && !tizhong.equals("0") && !isEmpty(mBone.getText().toString())) {
                        //男
                        if (sex.endsWith("1")) {
                            //体重 <60.0
                            if (Double.parseDouble(tizhong) < 60.0) {
                                int colorType ;
                                // The male weight bands leave no gap for any weight other than
                                // NaN, so one of the three always fills the panel before it is
                                // shown.
                                if (Double.parseDouble(mBone.getText().toString()) < 2.0) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 2.0
                                        && Double.parseDouble(mBone.getText().toString()) <= 3.0) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 55 with bone "3.0" is within the inclusive 2.0
                                // to 3.0 range, so colorType 1.
                                setDetailView(mBoneView, "2.0", "3.0", "偏低", "正常", "偏高", colorType);
                            }
                            //体重 60-74.9
                            else if (Double.parseDouble(tizhong) >= 60.0
                                    && Double.parseDouble(tizhong) < 75.0) {
                                int colorType;
                                if (Double.parseDouble(mBone.getText().toString()) < 2.4) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 2.4
                                        && Double.parseDouble(mBone.getText().toString()) < 3.4) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 74.9 with bone "3.4" reaches the else, since 3.4
                                // is excluded from this normal range.
                                setDetailView(mBoneView, "2.4", "3.4", "偏低", "正常", "偏高", colorType);
                            }
                            //体重 >=75.0
                            else if (Double.parseDouble(tizhong) >= 75.0) {
                                int colorType;
                                if (Double.parseDouble(mBone.getText().toString()) < 2.7) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 2.7
                                        && Double.parseDouble(mBone.getText().toString()) < 3.7) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 90 with bone "3.7" is excluded from the normal
                                // range, so colorType 2.
                                setDetailView(mBoneView, "2.7", "3.7", "偏低", "正常", "偏高", colorType);
                            }
                            // Reached after whichever weight band ran.
                            mBoneView.setVisibility(View.VISIBLE);
                        }
                        //女
                        else {
                            //体重 <45
                            if (Double.parseDouble(tizhong) < 45) {
                                int colorType;
                                if (Double.parseDouble(mBone.getText().toString()) < 1.5) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 1.5
                                        && Double.parseDouble(mBone.getText().toString()) <= 2.1) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 40 with bone "1.4" is below 1.5, so colorType 0.
                                setDetailView(mBoneView, "1.5", "2.1", "偏低", "正常", "偏高", colorType);
                            }
                            //体重 45-60
                            else if (Double.parseDouble(tizhong) >= 45
                                    && Double.parseDouble(tizhong) <= 60) {
                                int colorType;
                                if (Double.parseDouble(mBone.getText().toString()) < 1.9) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 1.9
                                        && Double.parseDouble(mBone.getText().toString()) <= 2.5) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 60 belongs here, not to the over-60 band, so
                                // bone "2.5" is still green.
                                setDetailView(mBoneView, "1.9", "2.5", "偏低", "正常", "偏高", colorType);
                            }
                            //体重 >60.0
                            else if (Double.parseDouble(tizhong) > 60.0) {
                                int colorType;
                                if (Double.parseDouble(mBone.getText().toString()) < 2.2) {
                                    colorType = 0;
                                } else if (Double.parseDouble(mBone.getText().toString()) >= 2.2
                                        && Double.parseDouble(mBone.getText().toString()) <= 2.8) {
                                    colorType = 1;
                                }  else {
                                    colorType = 2;
                                }
                                // Example: weight 70 with bone "2.8" is still normal because the
                                // top is inclusive.
                                setDetailView(mBoneView, "2.2", "2.8", "偏低", "正常", "偏高", colorType);
                            }
                            // The female bands also leave no gap for any weight other than NaN, so
                            // the panel has been filled before this.
                            mBoneView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached for blank weight, a weight of exactly "0", or blank bone.
                        ToastUtil.toast("暂无数据");
                    }
                } else {
                    // Closing the bone panel needs no data.
                    mBoneView.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * 判断字符串是否为空或只含空白字符
     */
    private boolean isEmpty(String input) {
        // Null and "" are empty. Otherwise only space, tab, carriage return and newline count as
        // blank; any other character, including other Unicode spaces, makes the text non-empty.
        // Example: " \t" is empty, " 5" is not.
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Stops at the first character outside those four, so only all-blank text runs the
            // loop to its end.
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        // Reached only when every character was one of the four blanks.
        return true;
    }

    /**
     * 将详情填加到各测试数据下
     * v:各详情所在布局view
     * oneNum:正常范围的最小值
     * twoNum:正常范围的最大值
     * blueState:蓝色对应状态（如“偏瘦”）
     * greenState:绿色对应状态（如“正常”）
     * orangeState:橙色对应状态（如“偏胖”）
     * colorImg:控制颜色显示（0蓝 1绿 2橙）
     */
    private void setDetailView(View v, String oneNum, String twoNum, String blueState, String greenState, String orangeState,int colorImg) {

        // The same child ids are looked up inside whichever panel v is; v must be one of the
        // included panels, or these lookups give null.
        TextView oneNumTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_one_num);
        TextView twoNumTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_two_num);
        TextView blueStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_blue_state);
        TextView greenStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_green_state);
        TextView orangeStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_orange_state);

        ImageView blueImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_blue_img);
        ImageView greenImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_green_img);
        ImageView orangeImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_orange_img);

        // Values go in as given, so callers decide the formatting, such as "44" rather than
        // "44.0".
        oneNumTV.setText(oneNum);
        twoNumTV.setText(twoNum);
        blueStateTV.setText(blueState);
        greenStateTV.setText(greenState);
        orangeStateTV.setText(orangeState);

        // All three markers are reset first because each open refills a panel that may have shown
        // a different marker last time. INVISIBLE rather than GONE keeps their space, so the
        // layout does not shift.
        blueImgIV.setVisibility(View.INVISIBLE);
        greenImgIV.setVisibility(View.INVISIBLE);
        orangeImgIV.setVisibility(View.INVISIBLE);

        // Any value other than 0 or 1 lights orange, so exactly one marker is visible after each
        // call.
        if (colorImg == 0){
            blueImgIV.setVisibility(View.VISIBLE);
        }else if (colorImg == 1){
            greenImgIV.setVisibility(View.VISIBLE);
        }else{
            orangeImgIV.setVisibility(View.VISIBLE);
        }

    }
}
