/*
 * Downloads from an FTP server the files in one directory whose names fully match a regex and
 * whose server timestamp is later than a cutoff. The directory is either given or defaults to
 * today's date as yyyyMMdd. run() connects, logs in, switches to passive binary mode and changes
 * into the directory. It then streams each matching file to the local destination, reporting
 * percent progress through the callback after every read. It calls onSuccess only if no fail
 * reason was set. main() wires this to download tomorrow's JSON files into a cleared local folder
 * and, on success, parses them and mails a summary.
 */
package fr.sollafen.hipponet;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.crt.com.mail.SendMail;
import fr.crt.common.FileUtils;
import fr.crt.common.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class HipponetFTPClient implements Runnable {

    private HSCallBack<HSCallBackResponseBase> _callback;
    /**
     * These defaults are always overwritten, because both constructors assign every one of these
     * fields.
     */
    String _ip = "192.168.10.10";
    int _port = 21;
    String _user = "anonymous";
    String _pass = "anonymous";
    String _localDestination = "";
    String _filesToDownloadRegex = "";
    String _directory;
    /**
     * Starts at the cutoff and is updated after each completed download. It ends up holding the
     * timestamp of the last file completed in listing order, which need not be the newest.
     */
    private long donwloadedFileTimestamp = 0L;

    /**
     * A cutoff in epoch milliseconds, compared with strict greater-than, so 0 admits any file with
     * a timestamp after the epoch.
     */
    private long _fileNotOlderThan = 0;

    public HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, String ftpFolder, String filesToDownloadRegex, long fileNotOlderThan, HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
        _ip = ip;
        _port = port;
        _user = user;
        _pass = pass;
        _localDestination = localDestination;
        _filesToDownloadRegex = filesToDownloadRegex;
        _callback = callback;
        _fileNotOlderThan = fileNotOlderThan;
        _directory = ftpFolder;
        donwloadedFileTimestamp = _fileNotOlderThan;
    }

    /**
     * Same as the other constructor, but the remote directory is computed from the current local
     * date at construction time, not at run time.
     */
    public HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, String filesToDownloadRegex, long fileNotOlderThan, HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
        _ip = ip;
        _port = port;
        _user = user;
        _pass = pass;
        _localDestination = localDestination;
        _filesToDownloadRegex = filesToDownloadRegex;
        _callback = callback;
        _fileNotOlderThan = fileNotOlderThan;
        LocalDateTime now = LocalDateTime.now();
        _directory = now.format(directoryDTF);
        donwloadedFileTimestamp = _fileNotOlderThan;
    }

    public static void main(String[] args) throws SocketException, UnknownHostException {

        // Targets tomorrow's directory. The same captured value is later used to strip tomorrow's
        // date from the meeting times.
        LocalDateTime now = LocalDateTime.now().plusDays(1);
        String directory = now.format(directoryDTF);


        final String localDir = System.getProperty("hipponet.dir", "/Users/user/Developments/HipponetData/");

        // Deletes every file listed under the local folder before downloading, so onSuccess later
        // parses only this run's downloads.
        try {
            File dwlStorage = new File(localDir);
            Collection<File> files = FileUtils.getFileListing(dwlStorage);
            Iterator<File> fit = files.iterator();
            while (fit.hasNext()) {
                File next = fit.next();
                next.delete();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        FileUtils.createFolderIfNotExist(localDir);


        (new Thread(new HipponetFTPClient(System.getProperty("hipponet.ftp.host", "ftp.files.example"), Integer.parseInt(System.getProperty("hipponet.ftp.port", "21")), "ftp-user", "FTP_PASSWORD_PLACEHOLDER", localDir, directory, directory+".*\\.json", 0L, new HSCallBack<HSCallBackResponseBase>() {
            @Override
            public void onStart(HSCallBackResponseBase response) {
                System.out.println("############ Success FTP Start");
            }

            @Override
            public void onSuccess(HSCallBackResponseBase response) {

                System.out.println("############ Success FTP Download ");
                try {
                    String shortoutput = "";
                    String output = "";
                    // Each downloaded file is parsed as a HipponetModelJSON. A file that fails to
                    // read or parse is logged and skipped, and the mail is still sent with the
                    // remaining meetings.
                    Collection<File> files = FileUtils.getFileListing(new File(localDir));
                    Iterator<File> fit = files.iterator();
                    while (fit.hasNext()) {
                        File next = fit.next();
                        try (Reader reader = new FileReader(next)) {
                            Gson gson = new Gson();
                            HipponetModelJSON model = gson.fromJson(reader, HipponetModelJSON.class);
                            // Builds a short line from the meeting time. For example, a value of
                            // the form <tomorrow>T13:45:00Z loses the date and every Z and T,
                            // leaving 13:45:00, followed by a tab and the track name.
                            shortoutput += model.getMeeting().getDateTime().replaceAll(now.format(dateDTF),"").replaceAll("Z|T","")+"\t"+model.getMeeting().getTrackName()+"\n";
                            output += "R"+model.getMeeting().getNumber()+" - "+model.getMeeting().getTrackName()+" "+model.getMeeting().getDateTime()+"\n";
                            for (HipponetRace r : model.getMeeting().getRaces()) {
                                // Adds one tab-separated line per race, prefixed RnCm from the
                                // meeting and race numbers.
                                output += "\tR"+model.getMeeting().getNumber()+"C"+r.getNumber()+"\t"+r.getSpecialty()+"\t"+r.getDiscipline()+"\t"+r.getDistance()+"\t"+r.getShortName()+"\n";
                            }
                            output += "\n";
                        } catch (IOException | JsonSyntaxException | JsonIOException e) {
                            e.printStackTrace();
                        }
                    }
                    SendMail.sendMail("no-reply@sender.example", "recipient@receiver.example", "Les réunions de demain", shortoutput+"\n\n"+output, System.getProperty("hipponet.smtp.host", "smtp.mailhost.example"), System.getProperty("hipponet.smtp.port", "587"), "no-reply", "MAIL_PASSWORD_PLACEHOLDER", null, null);
                }catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonIOException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(HSCallBackResponseBase response) {
                System.out.println("CallBack Progress : "+response.getProgress());
            }

            @Override
            public void onFail(HSCallBackResponseBase response) {
                System.out.println("############ FAIL FTP Download");
            }
        }))).start();
    }

    private static DateTimeFormatter directoryDTF = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static  DateTimeFormatter dateDTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public void run() {

        HSCallBackResponseBase response = new HSCallBackResponseBase(this);

        FTPClient ftpClient = new FTPClient();
        try {
            // The connect timeout is 4000 ms; it bounds only the initial connection, not later
            // reads.
            ftpClient.setConnectTimeout(1000*4);
            ftpClient.connect(_ip, _port);
            ftpClient.login(_user, _pass);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            Pattern p = Pattern.compile(_filesToDownloadRegex);
            // A missing directory is turned into an exception, so the catch below reports it
            // through onFail.
            boolean dirsuccess = ftpClient.changeWorkingDirectory(_directory);
            if(!dirsuccess) {
                throw new Exception("Day directory doesn't exist");
            }
            FTPFile[] list = ftpClient.listFiles();
            for (FTPFile f : list) {
                Matcher m = p.matcher(f.getName());
                // matches() requires the whole file name to fit the pattern, not just a substring
                // of it.
                if(m.matches() &&  f.getTimestamp().getTimeInMillis() > _fileNotOlderThan) {

                    // If the destination is not an existing directory, it is used as a single file
                    // path, and each matching file is written over it in turn.
                    File downloadFile = new File(_localDestination);

                    if(new File(_localDestination).isDirectory()) {
                        downloadFile = new File(_localDestination+File.separator+ f.getName());
                        // Remote names such as ../x, or names that resolve to the folder itself,
                        // would land outside the destination or on it, so such files are skipped.
                        if(!isInsideDirectory(new File(_localDestination), downloadFile)) {
                            System.err.println("Skipping " + f.getName() + " : outside of " + _localDestination);
                            continue;
                        }
                    }

                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
                    // With commons-net, the stream returned here must be read through and
                    // completePendingCommand called before the next FTP command can be issued.
                    InputStream inputStream = ftpClient.retrieveFileStream(f.getName());
                    byte[] bytesArray = new byte[4096];

                    long fileSize = f.getSize();

                    int bytesRead = -1;
                    long totalread = 0;
                    while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                        outputStream.write(bytesArray, 0, bytesRead);
                        totalread +=bytesRead;
                        // Integer percent of the size the listing reports. For example, 4096 bytes
                        // read of a 10000-byte file gives 40.
                        response.setProgress(totalread*100/fileSize);
                        _callback.onProgress(response);
                    }

                    boolean success = ftpClient.completePendingCommand();
                    if (success) {
                        setDonwloadedFileTimestamp(f.getTimestamp().getTimeInMillis());
                        System.out.println("Successfully downloaded " + _localDestination);
                    }else{
                        // A failed file calls onFail but the loop goes on to the remaining files.
                        // Because the fail reason is now set, onSuccess is not called at the end.
                        response.setFailReason("Downloading "+f.getName()+" Fail");
                        _callback.onFail(response);
                    }

                    outputStream.close();
                    inputStream.close();
                }
            }
            if(response.getFailReason().isEmpty()) {
                _callback.onSuccess(response);
            }

        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            response.setFailReason(Tools.exceptionToString(ex));
            _callback.onFail(response);
        } finally {
            // Logout and disconnect are attempted only when a connection exists, so a failed
            // connect skips them.
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. Path.startsWith compares
     * whole name elements, so base/a/x is inside base/a while base/ab/x is not. The base itself is
     * excluded.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        java.nio.file.Path basePath = base.getCanonicalFile().toPath();
        java.nio.file.Path filePath = file.getCanonicalFile().toPath();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

    public long getDonwloadedFileTimestamp() {
        return donwloadedFileTimestamp;
    }

    public void setDonwloadedFileTimestamp(long donwloadedFileTimestamp) {
        this.donwloadedFileTimestamp = donwloadedFileTimestamp;
    }
}
