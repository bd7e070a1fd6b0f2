/*
 * Uploads one image to a switcher reachable at a given IP and port, reporting start, success or
 * failure through an HSCallBack. run() first converts the image to switcher bytes and an MD5
 * digest. It then connects a BMDClient, asks for media lock 0 once the connection is up, and sends
 * the data when that lock is granted. While this happens it polls volatile flags that the client's
 * listener callbacks set. Afterwards it releases the lock, waits for the unlock notice, and
 * removes its listeners before disconnecting. Cancelling only works if it is requested before
 * run() reaches its cancel check.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.crt.common.Tools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Date;

public class UploadImageRunnable implements Runnable {

    /**
     * The callback is invoked once with onStart, then with at most one of onSuccess or onFail; a
     * cancelled run gets neither.
     */
    private HSCallBack<HSCallBackResponseBase> _callback;
    private BMDClient _client;
    private BufferedImage _image;
    private byte[] _data;
    private byte[] _md5;
    private int _imageId;
    private int _transferId;
    /**
     * These flags are volatile because listener callbacks write them while run() polls them in its
     * sleep loops.
     */
    private volatile boolean started = false;
    private volatile boolean finished = false;
    private volatile boolean onError = false;
    private volatile boolean unlocked = false;
    private volatile boolean cancelBeforeStartIsAsked = false;

    /**
     * Only the client is created here, with null as its third argument; no connection is opened
     * until run() calls connect().
     */
    public UploadImageRunnable(String ip, int port, BufferedImage image, int imageId, int transferId, HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
        _client = new BMDClient(ip, port, null);
        _image = image;
        _imageId = imageId;
        _transferId = transferId;
        _callback = callback;
    }

    /**
     * Passes the image with 1920 and 1080 to BMDStatic.prepImageForSwitcher, then hashes the
     * result with MD5 into a 16-byte digest. It returns false, with a fail reason when an
     * exception occurred, if anything throws or if either array comes back null or empty.
     */
    private boolean prepareImage(HSCallBackResponseBase response){
        boolean retour = true;
        try {
            System.out.println("End of Load image -> prepare");
            _data = BMDStatic.prepImageForSwitcher(_image, 1920, 1080);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(_data);
            _md5 = md.digest();
            System.out.println("End of prepare");
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailReason(Tools.exceptionToString(e));
            retour = false;
        }
        if(!retour || _data == null || _data.length <=0 || _md5 == null || _md5.length <=0) {
            return false;
        }
        return true;
    }

    @Override
    public void run() {

        // A single response object is shared by every callback and listener below, so any fail
        // reason set on any thread ends up in the final onFail.
        HSCallBackResponseBase response = new HSCallBackResponseBase(this);

        _callback.onStart(response);
        response.setTaskTitle("Upload n°"+_transferId+" Image n°"+_imageId+" (" + new Date() + ")");

        // Cancellation only takes effect before image preparation; the method returns here without
        // calling onFail or onSuccess.
        if(cancelBeforeStartIsAsked) {
            System.out.println("/!\\ TRANSFERT "+ _transferId +" is CANCELLED /!\\");
            return;
        }

        if(!prepareImage(response)){
            _callback.onFail(response);
            return;
        }

        // Reacts to changes in the client's media-lock map. Key 0 set to true means the lock was
        // granted, so the upload starts. Key 0 set to false means the lock was released, which
        // ends the final wait in run().
        ObservableConcurrentHashMap.OnEventListener<Integer, Boolean> oel = new ObservableConcurrentHashMap.OnEventListener<Integer, Boolean>() {

            @Override
            public void onRemove(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) { }

            @Override
            public void onPut(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {
                System.out.println("TRANSFERT "+ _transferId +" - Lock me " + key + " = " + value);
                if(key == 0 && value == true) {
                    System.out.println("TRANSFERT "+ _transferId +" - Debut du tranfert de l'image vers le slot " +_imageId);
                    started = true;
                    try {
                        // The send runs inside the lock callback, so it happens only after
                        // aquireMediaLock(0, ...) in connected() has been answered. A throw here
                        // marks the run as failed but does not set finished.
                        _client.sendDataToSwitcher(key, _imageId, _transferId, "Image", _data, _md5);
                    } catch (Exception e) {
                        onError = true;
                        e.printStackTrace();
                    }
                }else if (key == 0 && value == false){
                    System.out.println("TRANSFERT "+ _transferId +" - Unlock");
                    unlocked = true;
                }else{
                    System.err.println("TRANSFERT "+ _transferId +" - Lock is not for me " + key + " = " + value);
                }
            }

            @Override
            public void onClear(ObservableConcurrentHashMap<Integer, Boolean> map) { }

        };

        BMDClient.BMDListener bl = new BMDClient.BMDListener() {

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {
                System.out.println("TRANSFERT "+ _transferId +" - Fin du transfert");
                if(_transferId == transfertId) {
                    finished = true;
                }
            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {
                response.setFailReason("L'ATEM à renvoyé une erreur pendant le transfert");
                System.out.println("TRANSFERT "+ _transferId +" - Erreur transfert");
                if(_transferId == transfertId) {
                    onError = true;
                    finished = true;
                }
            }

            @Override
            public void connected(BMDClient client) {
                // The lock listener is registered before the lock is requested, so the grant
                // cannot arrive unobserved.
                try {
                    _client.getMediaLocks().addOnEventListener(oel);
                    _client.aquireMediaLock(0, _transferId);
                } catch (IOException e) {
                    response.setFailReason(Tools.exceptionToString(e));
                    onError = true;
                    finished = true;
                    e.printStackTrace();
                }
            }

            @Override
            public void disconnected(BMDClient client) {
                System.out.println("TRANSFERT "+ _transferId +" - Fin du socket");
                // Losing the socket marks an error but does not end the first wait loop, which
                // then runs until its timeout unless unlocked is set.
                onError = true;
            }
        };

        // Listeners are added before connect() so the connected callback, which starts the whole
        // lock-and-send chain, is not missed.
        _client.serialOutput(false);
        _client.addEventListener(bl);
        _client.connect();

        try {

            // Polls up to 5000 times at 20 ms each, about 100 s, and stops early on finish or
            // unlock. If it exits without finished, even because of an early unlock, the run
            // counts as failed.
            int timeout = 5000;
            while ( timeout > 0 && !finished && !unlocked) {
                timeout--;
                Thread.sleep(20);
            }
            if(!finished) {
                response.setFailReason("Le délai d'attente à expiré");
                onError = true;
            }

            // The lock is released whatever the outcome. The second loop then waits up to 5000 ×
            // 200 ms, about 1000 s, for the unlock notice.
            _client.unlockMediaLock(0);

            timeout = 5000;
            while ( timeout > 0 && !unlocked) {
                timeout--;
                Thread.sleep(200);
            }

        } catch (IOException ioe) {
            onError = true;
            response.setFailReason(Tools.exceptionToString(ioe));
            ioe.printStackTrace();
        } catch (InterruptedException ie) {
            onError = true;
            response.setFailReason(Tools.exceptionToString(ie));
            ie.printStackTrace();
        } finally {
            // Listeners are removed before disconnect(), so a disconnected notification raised
            // during teardown would not reach bl and set onError.
            _client.getMediaLocks().remOnEventListener(oel);
            _client.remEventListener(bl);
            try {
                _client.disconnect();
                _client.stopAllExecutorService();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Success only if no send failure, transfer error, socket loss, I/O error, timeout or
        // interrupt set onError.
        if(!onError) {
            _callback.onSuccess(response);
        }else {
            _callback.onFail(response);
        }
        System.out.println("TRANSFERT "+ _transferId +" - Fin du thread");
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isOnError() {
        return onError;
    }

    public void setOnError(boolean onError) {
        this.onError = onError;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isCancelBeforeStartIsAsked() {
        return cancelBeforeStartIsAsked;
    }

    /**
     * Has no effect once run() has passed the cancel check; an upload already in progress
     * continues.
     */
    public void cancelBeforeUploadIsAsked() {
        cancelBeforeStartIsAsked = true;
    }
}
