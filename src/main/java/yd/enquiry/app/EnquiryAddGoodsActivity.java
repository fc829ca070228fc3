/*
 * Edits one goods entry of an enquiry: name, quantity, unit, specification text and up to three
 * photos, then returns the entry to the caller. updateView loads the Goods passed in the intent's
 * "goods" extra, or creates a new one, and fills the fields and image slots. Tapping a slot
 * records its index and view in current_image_idx and current_image, which every later dialog
 * action and onActivityResult act on, so that tap must come first. A picked or captured photo is
 * decoded at reduced size, saved as a JPEG in the cache directory and recorded in its slot, then
 * rotated by its EXIF orientation. Submitting validates the required fields, demands at least one
 * image, copies the fields into the Goods and finishes with it as the result.
 */
package yd.enquiry.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.GoodsImage;
import yd.enquiry.app.utils.FileUtils;
import yd.enquiry.app.utils.ImageUtil;

/**
 * 询价商品添加
 */
public class EnquiryAddGoodsActivity extends BaseActivity implements Validator.ValidationListener {
    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult; the two
     * gallery codes separate the picker used below API 19 from the document picker used from 19
     * on, since their results are resolved differently.
     */
    protected static final int REQUEST_CAMERA = 0;
    protected static final int SELECT_FILE = 1;
    protected static final int GALLERY_INTENT_CALLED = 2;
    protected static final int GALLERY_KITKAT_INTENT_CALLED = 3;

    /**
     * Bounds for the decoded copy that is saved to the cache directory for upload.
     */
    protected static final int UPLOAD_IMAGE_WIDTH = 500;
    protected static final int UPLOAD_IMAGE_HEIGHT = 500;
    /**
     * Bounds for the smaller preview decoded into a slot's ImageView.
     */
    protected static final int GOODS_IMAGE_WIDTH   = 120;
    protected static final int GOODS_IMAGE_HEIGHT  = 120;

    protected BitmapUtils bitmapUtils;
    protected Validator validator;
    protected Goods goods;
    /**
     * Slot index 0–2, taken from the view tag set in updateView.
     */
    protected int current_image_idx = 0;
    protected ImageView current_image;

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the activity's resume and pause to JPush, which expects these calls in pairs.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @OnClick(R.id.btnSubmit)
    public void btnSubmitClicked(View v){
        // is_loading stops a second tap from starting another validation while one is running;
        // onLoadCompleteWithProgress is called by both validation callbacks.
        if (!is_loading) {
            is_loading = true;
            super.loadDataWithProgress(str(R.string.loading_upload));
            // Runs the @Required rules in their order values and calls onValidationSucceeded or
            // onValidationFailed.
            validator.validate();
        }
    }

    @ViewInject(R.id.goods_image)
    protected ImageView goods_image;

    @ViewInject(R.id.goods_image_2)
    protected ImageView goods_image_2;

    @ViewInject(R.id.goods_image_3)
    protected ImageView goods_image_3;

    @ViewInject(R.id.btnSubmit)
    Button submit;

    @ViewInject(R.id.goods_name)
    @Required(order = 1, message = "请输入物品名称")
    protected EditText goods_name;

    @ViewInject(R.id.goods_qty)
    @Required(order = 2, message = "请输入采购量")
    protected EditText goods_qty;

    @ViewInject(R.id.goods_unit)
    @Required(order = 3, message = "请输入单位")
    protected EditText goods_unit;

    @ViewInject(R.id.goods_remark)
    @Required(order = 4, message = "请输入规格属性")
    protected EditText goods_remark;

    @OnClick({R.id.goods_image, R.id.goods_image_2, R.id.goods_image_3})
    public void goodsImageClicked(View v){
        // The tag is the Integer slot index set in updateView.
        current_image_idx = (Integer) v.getTag();
        current_image = (ImageView) v;
        takePhoto();
    }

    /**
     * Rotates the whole bitmap through a matrix; createBitmap sizes the result to the rotated
     * bounds, so a 400×300 source at 90 degrees gives 300×400.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Used by the document-picker branch of onActivityResult: the external images table when
     * storage is mounted, the internal table otherwise.
     */
    public Uri getUri() {
        String state = Environment.getExternalStorageState();
        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public void takePhoto() {
        // Photos can be edited only for goods not copied from a store item; otherwise the tap does
        // nothing. Dialog items map by position: 0 camera, 1 pick a file, 2 rotate 90 degrees, 3
        // delete, 4 close.
        if (goods.getFrom_store_goods_id() <= 0) {
            final String[] items = getResources().getStringArray(R.array.edit_photo_array);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.goods_image);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        requestCamera();
                    } else if (item == 1) {
                        selectFile();
                    } else if (item == 2) {
                        rotatePic(90);
                    } else if (item == 3) {
                        deletePic();
                    } else if (item == 4) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    public void requestCamera() {
        // The camera writes its full-size image to this fixed file in external storage; the camera
        // branch of onActivityResult looks for the same name, so the two names must match.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "ebuyd_temp.jpg")));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void selectFile() {
        // Both pickers ask only for JPEG images.
        if (Build.VERSION.SDK_INT<19) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    getResources().getString(R.string.select_picture)),
                    GALLERY_INTENT_CALLED);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }
    }

    public void rotatePic(float r) {
        try {
            // Only a local new image can be rotated; an http URL or a slot without a new image is
            // left alone, and an index past the image list throws and is caught below.
            GoodsImage goodsImageTmp = goods.getImages().get(current_image_idx);
            String path = goodsImageTmp.getNew_img_url();
            if (path != null && !MyHelper.isHttpUrl(path)) {
                // The file is decoded at upload size, rotated, and written under its own file name
                // into the cache directory, so a file already there is overwritten in place.
                Bitmap mBitmap = MyHelper.decodeSampledBitmapFromResource(path, UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
                Bitmap rotatedBitmap = ImageUtil.rotateBitmap(mBitmap, r);

                String new_file_path = storeImage(rotatedBitmap, getFileName(path));
                if (new_file_path != null) {
                    // The preview is decoded again from path and the slot is pointed at the cache
                    // copy, which for a cached file is the path itself.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inSampleSize = ImageUtil.calculateInSampleSize(o, GOODS_IMAGE_WIDTH, GOODS_IMAGE_HEIGHT);
                    o.inJustDecodeBounds = false;
                    Bitmap previewBitmap = BitmapFactory.decodeFile(path, o);
                    current_image.setImageBitmap(previewBitmap);

                    onImageChange(current_image_idx, getStoreFilePath(getFileName(path)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String storeImage(Bitmap imageData, String filename) {
        // Returns "" for a null bitmap, null when writing fails, and the written path otherwise;
        // rotatePic checks only for null.
        String mPath = "";
        if (imageData == null) {
            return mPath;
        }

        String iconsStoragePath = App.CACHE_TEMP_IMAGE_DIR;
        File sdIconStorageDir = new File(iconsStoragePath);

        // Creates the cache directory if it is absent; the result is not checked, so a missing
        // directory surfaces as FileNotFoundException below.
        sdIconStorageDir.mkdirs();

        try {
            String filePath = sdIconStorageDir.toString() + "/" + filename;
            mPath = filePath;
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            // JPEG at quality 80; the copy keeps no EXIF data, which is why onActivityResult reads
            // orientation from the source file.
            imageData.compress(Bitmap.CompressFormat.JPEG, 80, bos);

            bos.flush();

            bos.close();

        } catch (FileNotFoundException e) {
            sLog("Error saving image file: " + e.getMessage());
            return null;
        } catch (IOException e) {
            sLog("Error saving image file: " + e.getMessage());
            return null;
        }
        return mPath;
    }

    /**
     * Builds the same path storeImage writes for this file name, without writing anything.
     */
    public String getStoreFilePath(String filename) {
        String iconsStoragePath = App.CACHE_TEMP_IMAGE_DIR;
        File sdIconStorageDir = new File(iconsStoragePath);
        return sdIconStorageDir.toString() + "/" + filename;
    }

    public String getFileName(String path) {
        // Text after the last '/', e.g. "/a/b/c.jpg" gives "c.jpg"; with no slash lastIndexOf is
        // -1 and the whole string is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Marks the slot for deletion and clears both URLs, so onValidationSucceeded no longer counts
     * it as an image. A slot past the end of the image list holds nothing to delete.
     */
    public void deletePic() {
        // The view is reset before the index check, so it shows the placeholder even for a slot
        // that holds nothing.
        current_image.setImageBitmap(null);
        current_image.setBackgroundResource(R.drawable.placeholder);
        if (current_image_idx >= goods.getImages().size()) {
            return;
        }
        GoodsImage goodsImage = goods.getImages().get(current_image_idx);
        goodsImage.setThumb_url(null);
        goodsImage.setNew_img_url(null);
        goodsImage.setTo_delete(1);
    }

    public void onImageChange(int idx, String path) {
        // Size adjust
        if (goods.getImages().size() < 3) {
            for (int i=0; i<3; i++) {
                if (goods.getImages().size() == 3) {
                    break;
                }
                goods.getImages().add(new GoodsImage());
            }
        }

        GoodsImage goodsImage = goods.getImages().get(idx);
        if (goodsImage != null){
            // An image already stored (id > 0) is replaced: its thumbnail is cleared and it is
            // marked for deletion.
            if (goodsImage.getId() > 0) {
                goodsImage.setThumb_url("");
                goodsImage.setTo_delete(1);
            }
            goodsImage.setNew_img_url("" + path);
            // The sort order follows the slot position.
            goodsImage.setSort_order(idx);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A cancelled capture or pick leaves the slot as it was.
            if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_CAMERA || requestCode == GALLERY_INTENT_CALLED || requestCode == GALLERY_KITKAT_INTENT_CALLED)) {
                String path = null;
                // Scans the external storage root for the camera's file; if it is not found, f
                // stays the root directory, decoding returns null and the not-found toast is
                // shown.
                if (requestCode == REQUEST_CAMERA) {
                    // Looks for the file requestCamera asked the camera to write.
                    File f = new File(Environment.getExternalStorageDirectory()
                            .toString());
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("ebuyd_temp.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    path = f.getAbsolutePath();
                } else {
                    Uri originalUri = null;
                    // A document id without a colon, such as a download's, is no MediaStore id:
                    // its provider is asked for the path, as for a gallery pick.
                    if (requestCode == GALLERY_INTENT_CALLED || !data.getData().getLastPathSegment().contains(":")) {
                        originalUri = data.getData();
                        path = FileUtils.getRealPathFromURI(this, originalUri);
                    } else if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                        originalUri = data.getData();
                        // Keeps the grants the document picker gave, so the URI stays readable
                        // later.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(
                                originalUri, takeFlags);
                        // The media store id is the part after the colon, e.g. "image:42" gives
                        // "42", looked up as _ID in the table getUri chooses.
                        String id = originalUri.getLastPathSegment().split(":")[1];
                        final String[] imageColumns = { MediaStore.Images.Media.DATA };
                        final String imageOrderBy = null;

                        Uri uri = getUri();
                        // If no row matches, this placeholder stays the path, decoding returns
                        // null and the not-found toast is shown.
                        String selectedImagePath = "path";

                        Cursor imageCursor = managedQuery(uri, imageColumns,
                                MediaStore.Images.Media._ID + "=?", new String[] { id },
                                imageOrderBy);
                        if (imageCursor.moveToFirst()) {
                            selectedImagePath = imageCursor
                                    .getString(imageCursor
                                            .getColumnIndex(MediaStore.Images.Media.DATA));
                        }

                        path = selectedImagePath;
                    }
                }

                BitmapFactory.Options o = new BitmapFactory.Options();
                // First pass reads only the dimensions (the call returns null) so that the sample
                // size fitting 500×500 can be worked out; the second pass decodes the pixels.
                o.inJustDecodeBounds = true;
                Bitmap mBitmap = BitmapFactory.decodeFile(path, o);
                o.inSampleSize = ImageUtil.calculateInSampleSize(o, UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
                o.inJustDecodeBounds = false;
                mBitmap = BitmapFactory.decodeFile(path, o);
                // Nothing decoded, e.g. a document id the media store does not hold: the slot stays
                // as it was.
                if (mBitmap == null) {
                    toast(R.string.image_not_found);
                    return;
                }
                // A millisecond timestamp name gives each pick its own cache file and leaves the
                // source file untouched.
                String filename = "" + System.currentTimeMillis() + ".jpg";
                String new_file_path = storeImage(mBitmap, filename);

                // Recorded before the EXIF check because rotatePic reads the slot's new image
                // path.
                onImageChange(current_image_idx, new_file_path);

                // Get exif info
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotatePic(90);
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotatePic(180);
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotatePic(270);
                    break;
                    default:
                        // Without rotation, the source file is decoded again at preview size and
                        // shown in the slot.
                        o.inSampleSize = ImageUtil.calculateInSampleSize(o, GOODS_IMAGE_WIDTH, GOODS_IMAGE_HEIGHT);
                        o.inJustDecodeBounds = false;
                        Bitmap previewBitmap = BitmapFactory.decodeFile(path, o);
                        current_image.setImageBitmap(previewBitmap);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            toast(R.string.image_not_found);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject binds the @ViewInject fields and @OnClick
        // handlers, and bitmapUtils must exist before updateView shows the images.
        setMyContentView();

        getSupportActionBar().setTitle(getString(R.string.title_enquiry_goods_add));
        ViewUtils.inject(this);

        bitmapUtils = new BitmapUtils(this);

        validator = new Validator(this);
        validator.setValidationListener(this);

        updateView();
    }

    /**
     * Overridden by subclasses to inflate a different layout with the same view ids.
     */
    public void setMyContentView() {
        setContentView(R.layout.frag_enquiry_add_goods);
    }

    public void setImageView(int idx, String path) {
        ImageView img = null;
        // Maps slot index to its ImageView; indices outside 0–2 leave img null and show nothing.
        switch (idx) {
            case 0:
                img = this.goods_image;
                break;
            case 1:
                img = this.goods_image_2;
                break;
            case 2:
                img = this.goods_image_3;
                break;
        }
        if (img != null) {
            // BitmapUtils loads either a URL or a local path into the view.
            bitmapUtils.display(img, path);
        }
    }

    @Override
    public void onValidationSucceeded() {
        onLoadCompleteWithProgress();
        // has enquiry photo ?
        boolean has_image = false;
        // A slot counts as an image if it has a new local path, or is a stored image (id > 0) not
        // marked for deletion; a stored image removed with deletePic has a null path and to_delete
        // 1, so it no longer counts.
        try {
            ArrayList<GoodsImage> goodsImageArr = goods.getImages();
            for (int j = 0; j < goodsImageArr.size(); j++) {
                GoodsImage goodsImage = goodsImageArr.get(j);
                if (goodsImage != null) {
                    if (goodsImage.getNew_img_url() != null) {
                        has_image = true;
                        break;
                    } else {
                        if (goodsImage.getId() > 0 && goodsImage.getTo_delete() == 0) {
                            has_image = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!has_image) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.upload_at_least_one_image)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            submitGoods();
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        onLoadCompleteWithProgress();
        // Only the first failed rule is reported: an EditText gets focus and an inline error, any
        // other view a toast.
        String message = failedRule.getFailureMessage();
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void submitGoods() {
        goods.setGoods_name("" + goods_name.getText().toString());
        // The quantity text is parsed as an integer.
        goods.setQty(Integer.valueOf(goods_qty.getText().toString()));
        goods.setUnit("" + goods_unit.getText().toString());
        goods.setDesc("" + goods_remark.getText().toString());

        Intent i = new Intent();
        // The edited Goods goes back to the caller under the same "goods" key it was read from.
        i.putExtra("goods", goods);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void updateView() {
        // These tags are the slot indices goodsImageClicked reads.
        goods_image.setTag(0);
        goods_image_2.setTag(1);
        goods_image_3.setTag(2);

        if (getIntent().getExtras() != null){
            Bundle b = getIntent().getExtras();
            if (b.getSerializable("goods") != null) {
                goods = (Goods) b.getSerializable("goods");
                goods_name.setText("" + goods.getGoods_name());
                goods_qty.setText("" + goods.getQty());
                goods_unit.setText("" + goods.getUnit());
                goods_remark.setText("" + goods.getDesc());

                // images
                if (goods.getImages().size() > 0) {
                    try {
                        ArrayList<GoodsImage> goodsImageArr = goods.getImages();
                        for (int j = 0; j < goodsImageArr.size(); j++) {
                            GoodsImage goodsImage = goodsImageArr.get(j);
                            if (goodsImage != null){
                                String path;
                                // A slot shows its new local path if one is set, otherwise its
                                // stored thumbnail; empty slots keep the layout's image.
                                if (goodsImage.getNew_img_url() != null) {
                                    path = goodsImage.getNew_img_url();
                                } else {
                                    path = goodsImage.getThumb_url();
                                }

                                if (path != null && !path.isEmpty()) {
                                    setImageView(j, path);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // For goods copied from a store item the name is locked and greyed, matching
                // takePhoto's refusal to edit their photos.
                if (goods.getFrom_store_goods_id() > 0) {
                    goods_name.setEnabled(false);
                    goods_name.setTextColor(getResources().getColor(R.color.gray80));
                }
            }
        } else {
            goods = new Goods();
        }
    }

    @Override
    public void loadData() {

    }
}
