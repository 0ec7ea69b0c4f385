/*
 * Runs S3MultipartUploadService against an in-process S3 mock that starts with one bucket, then
 * reads results back through the same StorageFactory client to check stored bytes and pending
 * multipart uploads. Settings live in the shared ParamBean singleton: connection values are set
 * once before all tests, and S3.activated is reset before each test because one test turns it off.
 * Cases cover a multi-part upload, an empty file, age-based abort of stale uploads, refusal when
 * storage is off, and the part-count limit.
 */
package org.cyberix.admin.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.cyberix.commons.utils.ParamBean;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.adobe.testing.s3mock.junit5.S3MockExtension;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsRequest;
import software.amazon.awssdk.services.s3.model.MultipartUpload;

class S3MultipartUploadServiceTest {

    private static final String BUCKET = "test-bucket";

    @RegisterExtension
    static final S3MockExtension S3_MOCK = S3MockExtension.builder().silent().withInitialBuckets(BUCKET).build();

    @TempDir
    Path dir;

    private final S3MultipartUploadService service = new S3MultipartUploadService();

    /**
     * StorageFactory builds its client on the first call and keeps it, so the endpoint and keys
     * must be in place before any test causes that build; the 5 MiB part size keeps test files
     * small while still needing several parts.
     */
    @BeforeAll
    static void pointSettingsAtS3Mock() {
        ParamBean params = ParamBean.getInstance();
        params.setProperty("S3.endpoint", "http://127.0.0.1:" + S3_MOCK.getHttpPort());
        params.setProperty("S3.bucketName", BUCKET);
        params.setProperty("S3.accessKey", "test");
        params.setProperty("S3.secretKey", "test");
        params.setProperty("S3.multipartPartSizeMiB", "5");
    }

    @BeforeEach
    void activateS3() {
        // ParamBean is one shared instance for the whole run, so the off switch set by the refusal
        // test would otherwise carry over into later tests.
        ParamBean.getInstance().setProperty("S3.activated", "true");
    }

    @Test
    void uploadsFileOfSeveralPartsByteForByte() throws IOException {
        // At 5 MiB per part, 11 MiB is two full parts plus a final 1 MiB part; the fixed seed
        // keeps the bytes the same on every run.
        byte[] content = new byte[11 * 1024 * 1024];
        new Random(42).nextBytes(content);
        Path source = Files.write(dir.resolve("large.bin"), content);

        service.upload(source, "large.bin");

        assertArrayEquals(content, storedBytes("large.bin"));
    }

    @Test
    void abortsOnlyUploadsOlderThanTheGivenAge() throws IOException {
        String uploadId = StorageFactory.getS3Client().createMultipartUpload(
                CreateMultipartUploadRequest.builder().bucket(BUCKET).key("stale.bin").build()).uploadId();

        // The upload created just above is younger than an hour, so it survives and stays listed;
        // with a zero age it counts as stale and is aborted.
        assertEquals(0, service.abortStaleUploads(Duration.ofHours(1)));
        assertEquals(List.of(uploadId), incompleteUploads().stream().map(MultipartUpload::uploadId).toList());

        assertEquals(1, service.abortStaleUploads(Duration.ZERO));
        assertEquals(List.of(), incompleteUploads());
    }

    @Test
    void emptyFileBecomesZeroLengthObject() throws IOException {
        Path source = Files.createFile(dir.resolve("empty.bin"));

        service.upload(source, "empty.bin");

        assertEquals(0, storedBytes("empty.bin").length);
    }

    @Test
    void bothJobsRefuseWhenS3StorageIsOff() throws IOException {
        ParamBean.getInstance().setProperty("S3.activated", "false");
        Path source = Files.write(dir.resolve("small.bin"), new byte[] {1});

        assertThrows(IllegalStateException.class, () -> service.upload(source, "small.bin"));
        assertThrows(IllegalStateException.class, () -> service.abortStaleUploads(Duration.ZERO));
    }

    @Test
    void fileNeedingMoreThanTenThousandPartsFailsBeforeAnyUploadIsCreated() throws IOException {
        Path source = dir.resolve("sparse.bin");
        try (RandomAccessFile file = new RandomAccessFile(source.toFile(), "rw")) {
            // Setting the length writes no content, yet 10,000 parts of 5 MiB plus one byte come
            // to 10,001 parts, the count the message must report.
            file.setLength(10_000L * 5 * 1024 * 1024 + 1);
        }

        IOException failure = assertThrows(IOException.class, () -> service.upload(source, "sparse.bin"));
        assertTrue(failure.getMessage().contains("10001 S3 parts"), failure.getMessage());
        // No multipart upload may be left behind, which shows the size check runs before one is
        // created.
        assertEquals(List.of(), incompleteUploads());
    }

    private static byte[] storedBytes(String key) {
        return StorageFactory.getS3Client().getObjectAsBytes(
                GetObjectRequest.builder().bucket(BUCKET).key(key).build()).asByteArray();
    }

    private static List<MultipartUpload> incompleteUploads() {
        return StorageFactory.getS3Client().listMultipartUploads(
                ListMultipartUploadsRequest.builder().bucket(BUCKET).build()).uploads();
    }
}
