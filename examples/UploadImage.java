// Uploads an image to a still slot of the switcher, printing each callback. After `mvn -B compile`:
// java -cp target/classes examples/UploadImage.java <image file> <host> <port> <slot>
import fr.sollafen.blackmagic.UploadImageRunnable;
import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;

import java.io.File;
import javax.imageio.ImageIO;

public class UploadImage implements HSCallBack<HSCallBackResponseBase> {

    public static void main(String[] args) throws Exception {
        new UploadImageRunnable(args[1], Integer.parseInt(args[2]), ImageIO.read(new File(args[0])), Integer.parseInt(args[3]), 1, new UploadImage()).run();
    }

    static void print(String call, HSCallBackResponseBase r) {
        System.out.println(call + " - " + r.getTaskTitle() + " - " + r.getFailReason());
    }

    public void onStart(HSCallBackResponseBase r) { print("onStart", r); }

    public void onSuccess(HSCallBackResponseBase r) { print("onSuccess", r); }

    public void onProgress(HSCallBackResponseBase r) { print("onProgress", r); }

    public void onFail(HSCallBackResponseBase r) { print("onFail", r); }
}
