// Stand-in for the FTP server: Apache FtpServer serving one folder, read-only, to one user on 127.0.0.1.
package fr.sollafen.hipponet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FtpServerStub {

    /** Arguments: port, folder, user, password. */
    public static void main(String[] args) throws FtpException {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("FTP stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public static FtpServer start(int port, String folder, String user, String password) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(folder);
        serverFactory.getUserManager().save(u);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
