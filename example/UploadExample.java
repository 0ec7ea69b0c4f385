import java.nio.file.Path;
import java.time.Duration;

import org.cyberix.admin.storage.S3MultipartUploadService;

/**
 * A caller of S3MultipartUploadService: uploads the file given on the command line under its file
 * name, then aborts the bucket's multipart uploads started more than an hour ago.
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        S3MultipartUploadService service = new S3MultipartUploadService();
        // Throws ArrayIndexOutOfBoundsException when no argument is given.
        Path file = Path.of(args[0]);
        // The key drops the directory, so same-named files from different directories land on one
        // key.
        service.upload(file, file.getFileName().toString());
        System.out.println("Uploaded " + file + " as " + file.getFileName());
        int aborted = service.abortStaleUploads(Duration.ofHours(1));
        System.out.println("Aborted " + aborted + " stale multipart uploads");
    }
}
