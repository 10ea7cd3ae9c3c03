package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.solvevel.ar.camera.EasyARCameraActivity;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsNewsFromServer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        EasyARCameraActivity activity = launch(null).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);

        waitFor(() -> rv.getAdapter().getItemCount() == 10 && activity.button_login.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_logo).getVisibility());
    }
}
