/*
 * Walks the face-recognition screens under Robolectric against CloudServer and checks each UI
 * result against what /face/facerecognition then returns. The first test seeds the cloud with a
 * plan and one captured face, switches the camera on, tags that face, renames the person, and then
 * stops the server to see a rename fail. The second test registers a face through the API and
 * opens the naming fragment directly by intent. Each tap is followed by AppHost.run or runUntil so
 * the main looper and network replies settle before the next step reads views, and each screen is
 * reached from the one before it.
 */
package com.cydedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.facedetect.dredge.FaceRecognitionListActivity;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.facedetect.register.FaceDectectTagActivity;
import com.cydedex.facedetect.register.FaceSelectActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.face.FaceRegisterNameFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/** Me, face recognition: the camera's switch turned on, a face it captured tagged with a name, then renamed. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {
    @Test
    public void switchesTheCameraOnAndTagsACapturedFace() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        String token = LoginManager.getToken();
        // The camera has a running cloud plan (its free trial) and has captured a face.
        LiveSteps.post("/device/storageplan", "token", token, "physical_id", LiveSteps.CAMERA, "pay_type", "0");
        // The face_url points at CloudServer's own base URL, so the picture the app later loads
        // comes from the same server.
        AccountSteps.call("/face/capture", "physical_id", LiveSteps.CAMERA,
                "face_url", CloudServer.get().baseUrl() + "/v1/swift/icons/face.png");

        AccountSteps.click(main, R.id.riv_me);
        AppHost.run(1000);
        AccountSteps.click(main, R.id.item_face_recognition);
        // runUntil waits up to 5000 ms for the activity, and the extra run lets its content load
        // before the next tap.
        Activity faces = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(2000);

        // The camera list: its switch on.
        AccountSteps.click(faces, R.id.item_face_recognition);
        Activity cameras = AppHost.runUntil(FaceRecognitionListActivity.class, 5000);
        AppHost.run(1000);
        assertTrue(AppHost.visibleTexts(cameras).contains(LiveSteps.CAMERA));
        AccountSteps.tap(cameras.findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        // The cloud's faceswitch is checked rather than the toggle's look, so this proves the tap
        // reached the server.
        assertEquals(1, camera(token).getInt("faceswitch"));
        // Going back returns to the face recognition page, whose add button starts the tagging
        // path.
        cameras.onBackPressed();
        AppHost.run(1000);

        // The captured faces, the one face, its picture, a name.
        AccountSteps.click(faces, R.id.btn_add);
        Activity add = AppHost.runUntil(FaceDectectAddActivity.class, 5000);
        AppHost.run(1000);
        RecyclerView captured = add.findViewById(R.id.mRc_Face);
        // Only one face was captured, so the first child of the list is that face.
        AccountSteps.press(captured.getChildAt(0));
        Activity select = AppHost.runUntil(FaceSelectActivity.class, 5000);
        AppHost.run(1000);
        GridView pictures = select.findViewById(R.id.mGv);
        // A picture must be chosen before btn_next is pressed, since the tag screen is opened from
        // this selection.
        AccountSteps.press(pictures.getChildAt(0).findViewById(R.id.mIv));
        AppHost.run(300);
        AccountSteps.click(select, R.id.btn_next);
        Activity tag = AppHost.runUntil(FaceDectectTagActivity.class, 5000);
        AppHost.run(1000);
        ((EditText) tag.findViewById(R.id.mEt_name)).setText("Alice");
        AccountSteps.click(tag, R.id.btn_next);
        AppHost.run(3000);

        assertTrue(AppHost.visibleTexts(AppHost.current()).contains("Alice"));
        JSONObject data = LiveSteps.post("/face/facerecognition", "tokenid", token).getJSONObject("data");
        // No unregistered faces and one registered face named Alice show that the capture moved to
        // the registered list.
        assertEquals(0, data.getJSONArray("noregfacemember").length());
        assertEquals("Alice", data.getJSONArray("regfacemember").getJSONObject(0).getString("face_name"));

        // The person's page renames them.
        AccountSteps.click(AppHost.current(), R.id.mIv_portrait);
        AppHost.run(1500);
        AccountSteps.click(AppHost.current(), R.id.tti_name);
        AppHost.run(1500);
        AccountSteps.type(AppHost.current(), R.id.iet_editname, "Alicia");
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(2000);

        // The cloud name is checked as well as the screen, since the page could show the typed
        // text without saving it.
        assertTrue(AppHost.visibleTexts(AppHost.current()).contains("Alicia"));
        data = LiveSteps.post("/face/facerecognition", "tokenid", token).getJSONObject("data");
        assertEquals("Alicia", data.getJSONArray("regfacemember").getJSONObject(0).getString("face_name"));

        // With the cloud out of reach the rename fails: the page says why and stays.
        CloudServer.stop();
        AccountSteps.click(AppHost.current(), R.id.tti_name);
        AppHost.run(1500);
        AccountSteps.type(AppHost.current(), R.id.iet_editname, "Ali");
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(2000);
        // With the server stopped, the rename request fails, so the page shows the
        // errcode_req_exception toast and keeps the edit field open.
        assertEquals(AppHost.current().getString(R.string.errcode_req_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountSteps.find(AppHost.current(), R.id.iet_editname).isShown());
    }

    /** The naming step of a face registration offers the people already registered to pick from. */
    @Test
    public void registrationNamingOffersTheRegisteredPeople() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        String face = CloudServer.get().baseUrl() + "/v1/swift/icons/face.png";
        LiveSteps.post("/face/facereg", "tokenid", LoginManager.getToken(), "face_name", "Bob", "img_url", face);

        // FaceUnRegisterData(null, face, 0) gives the fragment the captured picture with no face
        // id, which is enough to open the naming step.
        main.startActivity(new Intent(main, StandardActivity.class).putExtra("extra_fragment", FaceRegisterNameFragment.class)
                .putExtra("extra_argument_face_un_register_data", new FaceRegisterNameFragment.FaceUnRegisterData(null, face, 0)));
        Activity naming = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(2000);
        // Bob is the only registered person, so the grid offers one name.
        assertEquals(1, ((GridView) naming.findViewById(R.id.gv_face_name)).getCount());
        assertTrue(AppHost.visibleTexts(naming).contains("Bob"));
    }

    /**
     * Reads the first entry of devlist from the same reply that lists faces, which the first test
     * uses as its one camera.
     */
    private static JSONObject camera(String token) throws Exception {
        return LiveSteps.post("/face/facerecognition", "tokenid", token).getJSONObject("data")
                .getJSONArray("devlist").getJSONObject(0);
    }
}
