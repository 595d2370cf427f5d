/*
 * Prints the latest version number from the update URL in the first argument, then downloads the
 * installer into the directory in the second.
 */
import com.cytaza.updater.UpdateCheck;

import java.io.File;

public class CheckForUpdate {
    public static void main(String[] args) throws Exception {
        UpdateCheck updateCheck = new UpdateCheck(args[0]);
        System.out.println("Latest version: " + updateCheck.getLatestVersionInfo().getNumber());
        System.out.println("Saved: " + updateCheck.download(new File(args[1]), "communicator.exe"));
    }
}
