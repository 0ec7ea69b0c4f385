/*
 * Uploads a local file to S3 by splitting it into fixed-size byte ranges. Each range is sent as
 * one part with a precomputed MD5 and retried with capped exponential backoff; the upload is then
 * completed and the stored length checked with HeadObject. upload reads its settings from
 * ParamBean and creates the multipart upload, then hands each range to uploadParts and uploadPart.
 * Its finally block aborts the upload unless completion succeeded. Every part attempt gets a fresh
 * PartContentStreamProvider positioned at the part's offset. abortStaleUploads pages through all
 * in-progress uploads in the bucket and aborts those started at or before a cutoff.
 */
package org.cyberix.admin.storage;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.cyberix.commons.utils.ParamBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsRequest;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsResponse;
import software.amazon.awssdk.services.s3.model.MultipartUpload;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

/**
 * Uploads local files to S3 using multipart upload, retrying failed parts with an MD5 checksum
 * per part, and validates the uploaded object length after completion.
 *
 */
@ApplicationScoped
public class S3MultipartUploadService {

    private static final Logger LOG = LoggerFactory.getLogger(S3MultipartUploadService.class);

    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final int DEFAULT_PART_SIZE_MIB = 64;
    private static final long DEFAULT_RETRY_INITIAL_DELAY_MILLIS = 250L;
    private static final long DEFAULT_RETRY_MAX_DELAY_MILLIS = 10_000L;
    private static final int CHECKSUM_BUFFER_SIZE = 64 * 1024;
    /**
     * Any file needing more parts than this is rejected before a multipart upload is created.
     */
    private static final int MAX_ALLOWED_UPLOAD_PARTS = 10_000;
    /**
     * Configured part sizes are clamped to the range MIN_PART_SIZE_MIB to MAX_PART_SIZE_MIB,
     * counted in MiB.
     */
    private static final int MAX_PART_SIZE_MIB = 5_120;
    private static final long MEBIBYTE = 1024L * 1024L;
    private static final int MIN_PART_SIZE_MIB = 5;
    private static final String OCTET_STREAM = "application/octet-stream";

    /**
     * Uploads a file to S3 under the supplied object key.
     *
     * @param source Local file to upload. It must remain available until this method returns.
     * @param objectKey Destination S3 object key.
     * @throws IOException if every upload attempt fails or the uploaded object length differs.
     */
    public void upload(Path source, String objectKey) throws IOException {
        // Both public entry points fail fast with an unchecked exception when S3 is not the active
        // storage, before any S3 call.
        if (!StorageFactory.isS3Activated()) {
            throw new IllegalStateException("Multipart upload is only available when S3 storage is enabled");
        }

        long contentLength = Files.size(source);
        ParamBean params = ParamBean.getInstance();
        // Clamping is done in whole MiB before multiplying by the long MEBIBYTE. A configured 2
        // becomes 5 MiB (5,242,880 bytes); a configured 10,000 becomes 5,120 MiB.
        long partSize = Math.min(MAX_PART_SIZE_MIB, Math.max(MIN_PART_SIZE_MIB,
                params.getPropertyAsInteger("S3.multipartPartSizeMiB", DEFAULT_PART_SIZE_MIB))) * MEBIBYTE;
        // A configured zero or negative retry count still allows one attempt.
        int maxRetries = Math.max(1, params.getPropertyAsInteger("S3.multipartMaxRetries", DEFAULT_MAX_RETRIES));
        long retryInitialDelayMillis = Math.max(1L, params.getPropertyAsInteger("S3.multipartRetryInitialDelayMillis",
                (int) DEFAULT_RETRY_INITIAL_DELAY_MILLIS));
        // The maximum delay is raised to at least the initial delay, so the backoff cap is never
        // below the first wait.
        long retryMaxDelayMillis = Math.max(retryInitialDelayMillis, params.getPropertyAsInteger("S3.multipartRetryMaxDelayMillis",
                (int) DEFAULT_RETRY_MAX_DELAY_MILLIS));

        // Empty files take a single PutObject. No multipart upload is created, so there is nothing
        // to abort.
        if (contentLength == 0) {
            LOG.debug("Uploading empty file {} to S3 key {} with PutObject", source, objectKey);
            StorageFactory.putObject(objectKey, RequestBody.empty());
            return;
        }

        // Ceiling division. A 150 MiB file with 64 MiB parts gives (150 + 63) / 64 = 3 parts of
        // 64, 64 and 22 MiB.
        long partCount = (contentLength + partSize - 1) / partSize;
        if (partCount > MAX_ALLOWED_UPLOAD_PARTS) {
            throw new IOException("File requires " + partCount + " S3 parts. Increase S3.multipartPartSizeMiB.");
        }

        String bucket = StorageFactory.getBucketName();
        CreateMultipartUploadResponse created = StorageFactory.getS3Client().createMultipartUpload(
                CreateMultipartUploadRequest.builder().bucket(bucket).key(objectKey).build());
        // A missing upload ID throws before the try block, so the finally block never tries to
        // abort with a null ID.
        String uploadId = Optional.ofNullable(created.uploadId())
                .orElseThrow(() -> new IOException("S3 did not return a multipart upload ID for " + objectKey));
        // Stays false until CompleteMultipartUpload returns. Any exception before then, checked or
        // not, makes the finally block abort the upload.
        boolean uploadCompleted = false;

        try {
            List<CompletedPart> completedParts = uploadParts(source, bucket, objectKey, uploadId, contentLength,
                    partSize, partCount, maxRetries, retryInitialDelayMillis, retryMaxDelayMillis);

            StorageFactory.getS3Client().completeMultipartUpload(CompleteMultipartUploadRequest.builder()
                    .bucket(bucket)
                    .key(objectKey)
                    .uploadId(uploadId)
                    .multipartUpload(CompletedMultipartUpload.builder().parts(completedParts).build())
                    .build());
            // Once completed, the upload can no longer be aborted; a later length mismatch is
            // handled by deleting the object instead.
            uploadCompleted = true;

            long uploadedLength = StorageFactory.getS3Client().headObject(
                    HeadObjectRequest.builder().bucket(bucket).key(objectKey).build()).contentLength();
            if (uploadedLength != contentLength) {
                // The completed object is deleted before throwing, so a mismatched object is not
                // left under the key unless the delete itself fails.
                deleteTruncatedObject(bucket, objectKey);
                throw new IOException("S3 object length differs after multipart upload: expected "
                        + contentLength + ", got " + uploadedLength);
            }
        } catch (S3Exception | SdkClientException e) {
            // Only SDK exceptions are wrapped here; IOExceptions raised by the part upload
            // propagate unchanged.
            throw new IOException("Failed to upload " + source + " to S3 key " + objectKey, e);
        } finally {
            if (!uploadCompleted) {
                try {
                    StorageFactory.getS3Client().abortMultipartUpload(AbortMultipartUploadRequest.builder()
                            .bucket(bucket)
                            .key(objectKey)
                            .uploadId(uploadId)
                            .build());
                } catch (S3Exception | SdkClientException e) {
                    // An abort failure is only logged, so the exception that caused the abort is
                    // the one the caller sees. The leftover upload can later be removed by
                    // abortStaleUploads.
                    LOG.error("Could not abort incomplete S3 multipart upload {} for {}", uploadId, objectKey, e);
                }
            }
        }
    }

    private List<CompletedPart> uploadParts(Path source, String bucket, String objectKey, String uploadId,
            long contentLength, long partSize, long partCount, int maxRetries, long retryInitialDelayMillis,
            long retryMaxDelayMillis) throws IOException {
        // The cast is within int range because partCount was checked against
        // MAX_ALLOWED_UPLOAD_PARTS.
        List<CompletedPart> completedParts = new ArrayList<>((int) partCount);
        for (int partNumber = 1; partNumber <= partCount; partNumber++) {
            // Parts are numbered from 1. With 64 MiB parts, part 3 starts at 128 MiB; only the
            // last part can be shorter than partSize.
            long offset = (partNumber - 1L) * partSize;
            long length = Math.min(partSize, contentLength - offset);
            String eTag = uploadPart(source, bucket, objectKey, uploadId, partNumber, offset, length,
                    maxRetries, retryInitialDelayMillis, retryMaxDelayMillis);
            // Parts are collected in ascending part-number order, the order passed to
            // CompleteMultipartUpload.
            completedParts.add(CompletedPart.builder().partNumber(partNumber).eTag(eTag).build());
        }
        return completedParts;
    }

    private String uploadPart(Path source, String bucket, String objectKey, String uploadId, int partNumber,
            long offset, long length, int maxRetries, long retryInitialDelayMillis, long retryMaxDelayMillis)
            throws IOException {
        // The MD5 is computed once from the file and reused on every attempt, so S3 rejects a part
        // whose sent bytes differ from what was hashed.
        String contentMd5;
        try {
            contentMd5 = contentMd5Of(source, offset, length);
        } catch (IOException exception) {
            throw new IOException("Failed to read S3 part " + partNumber + " from " + source, exception);
        }

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            // Each attempt builds a new provider, and try-with-resources closes whatever stream
            // the SDK last opened through it.
            try (PartContentStreamProvider part = new PartContentStreamProvider(source, offset)) {
                return Optional.ofNullable(StorageFactory.getS3Client().uploadPart(UploadPartRequest.builder()
                        .bucket(bucket)
                        .key(objectKey)
                        .uploadId(uploadId)
                        .partNumber(partNumber)
                        .contentMD5(contentMd5)
                        .contentLength(length)
                        .build(), RequestBody.fromContentProvider(part, length, OCTET_STREAM)).eTag())
                        .orElseThrow(() -> new IOException("S3 did not return an ETag for part " + partNumber));
            } catch (UncheckedIOException exception) {
                throw new IOException("Failed to read S3 part " + partNumber + " from " + source, exception.getCause());
            } catch (S3Exception exception) {
                // S3 errors the SDK marks as non-retryable end the part immediately and report the
                // AWS error code.
                if (!exception.retryable()) {
                    throw new IOException("Failed to upload S3 part " + partNumber
                            + " with non-retryable error " + errorCodeOf(exception), exception);
                }
                failOrWaitBeforeRetry(partNumber, attempt, maxRetries, retryInitialDelayMillis,
                        retryMaxDelayMillis, exception);
            } catch (SdkClientException exception) {
                // Client-side errors such as network failures are always retried until the attempt
                // budget runs out.
                failOrWaitBeforeRetry(partNumber, attempt, maxRetries, retryInitialDelayMillis,
                        retryMaxDelayMillis, exception);
            }
        }

        throw new IOException("Failed to upload S3 part " + partNumber);
    }

    private String contentMd5Of(Path source, long offset, long length) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("MD5 is not available to checksum S3 parts", exception);
        }

        // The checksum uses its own channel, separate from the streams opened for the upload
        // attempts.
        try (FileChannel channel = FileChannel.open(source, StandardOpenOption.READ)) {
            channel.position(offset);
            ByteBuffer buffer = ByteBuffer.allocate(CHECKSUM_BUFFER_SIZE);
            long remaining = length;
            while (remaining > 0) {
                buffer.clear();
                // The limit keeps the final read inside the part. With 10,000 bytes remaining,
                // only 10,000 bytes are requested, not the full 64 KiB.
                buffer.limit((int) Math.min(buffer.capacity(), remaining));
                int read = channel.read(buffer);
                // If the file ends early, hashing stops and the digest covers only the bytes
                // actually read.
                if (read == -1) {
                    break;
                }
                buffer.flip();
                digest.update(buffer);
                remaining -= read;
            }
        }

        // Content-MD5 takes the Base64 form of the raw 16-byte digest, not a hex string.
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    /**
     * Aborts incomplete multipart uploads initiated before the supplied age.
     */
    public int abortStaleUploads(Duration olderThan) throws IOException {
        if (!StorageFactory.isS3Activated()) {
            throw new IllegalStateException("Multipart upload is only available when S3 storage is enabled");
        }

        String bucket = StorageFactory.getBucketName();
        // For example, a Duration of 24 hours aborts every upload initiated at least a day before
        // now.
        Instant threshold = Instant.now().minus(olderThan);
        int aborted = 0;
        try {
            ListMultipartUploadsRequest request = ListMultipartUploadsRequest.builder().bucket(bucket).build();
            for (ListMultipartUploadsResponse page : StorageFactory.getS3Client().listMultipartUploadsPaginator(request)) {
                for (MultipartUpload upload : page.uploads()) {
                    // Matches any upload in the bucket, whatever its key. Uploads without an
                    // initiation time are skipped.
                    if (upload.initiated() != null && !upload.initiated().isAfter(threshold)) {
                        LOG.warn("Aborting stale S3 multipart upload {} for {}", upload.uploadId(), upload.key());
                        StorageFactory.getS3Client().abortMultipartUpload(AbortMultipartUploadRequest.builder()
                                .bucket(bucket)
                                .key(upload.key())
                                .uploadId(upload.uploadId())
                                .build());
                        aborted++;
                    }
                }
            }
            // If an abort throws partway through, uploads already aborted stay aborted and the
            // count is lost in the thrown IOException.
            return aborted;
        } catch (S3Exception | SdkClientException e) {
            throw new IOException("Failed to abort the stale S3 multipart uploads of " + bucket, e);
        }
    }

    private String errorCodeOf(S3Exception exception) {
        // Falls back to "unknown" when the exception carries no AWS error details.
        return Optional.ofNullable(exception.awsErrorDetails())
                .map(AwsErrorDetails::errorCode)
                .orElse("unknown");
    }

    private void deleteTruncatedObject(String bucket, String objectKey) {
        try {
            StorageFactory.getS3Client().deleteObject(DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(objectKey)
                    .build());
        } catch (S3Exception | SdkClientException e) {
            // A delete failure is logged rather than thrown, so the caller still receives the
            // length-mismatch IOException.
            LOG.error("Could not delete truncated S3 object {}; it must be removed manually", objectKey, e);
        }
    }

    private void failOrWaitBeforeRetry(int partNumber, int attempt, int maxRetries,
            long retryInitialDelayMillis, long retryMaxDelayMillis, Exception exception) throws IOException {
        // The final attempt throws with the last failure as its cause instead of waiting again.
        if (attempt == maxRetries) {
            throw new IOException("Failed to upload S3 part " + partNumber + " after " + maxRetries + " attempts",
                    exception);
        }
        waitBeforeRetry(partNumber, attempt, retryInitialDelayMillis, retryMaxDelayMillis, exception);
    }

    private void waitBeforeRetry(int partNumber, int attempt, long initialDelayMillis, long maxDelayMillis,
            Exception cause) throws IOException {
        // Doubles the delay once per earlier attempt, up to the cap. With 250 ms and a 10,000 ms
        // cap, attempts 1 to 4 wait 250, 500, 1,000 and 2,000 ms, and attempt 7 would reach 16,000
        // but is capped at 10,000.
        long delay = initialDelayMillis;
        // The loop stops as soon as the cap is reached, so large attempt numbers do not keep
        // doubling the value.
        for (int retry = 1; retry < attempt && delay < maxDelayMillis; retry++) {
            delay = Math.min(maxDelayMillis, delay * 2);
        }
        LOG.warn("S3 part {} upload failed on attempt {}; retrying in {} ms", partNumber, attempt, delay, cause);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the interrupt into an IOException that
            // ends the part upload.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while retrying S3 part " + partNumber, exception);
        }
    }

    /**
     * Supplies the SDK with a stream over the source file starting at one part's offset, and can
     * be reopened from the same offset on each request.
     */
    static final class PartContentStreamProvider implements ContentStreamProvider, Closeable {
        private final Path source;
        private final long offset;
        /**
         * At most one stream is open at a time; each newStream call and close releases the
         * previous one.
         */
        private InputStream currentStream;

        PartContentStreamProvider(Path source, long offset) {
            this.source = source;
            this.offset = offset;
        }

        @Override
        public InputStream newStream() {
            // Closing first means repeated newStream calls from the SDK do not leave earlier file
            // channels open.
            close();
            try {
                // The stream runs to the end of the file; the part length passed to
                // RequestBody.fromContentProvider bounds what is sent.
                currentStream = openStreamAtOffset();
            } catch (IOException exception) {
                // newStream cannot throw checked exceptions, so the failure is wrapped and
                // unwrapped again in uploadPart.
                throw new UncheckedIOException(exception);
            }
            return currentStream;
        }

        @Override
        public void close() {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (IOException exception) {
                    LOG.warn("Could not close the part stream of {}", source, exception);
                }
                // Clearing the reference makes a second close a no-op.
                currentStream = null;
            }
        }

        private InputStream openStreamAtOffset() throws IOException {
            FileChannel channel = FileChannel.open(source, StandardOpenOption.READ);
            try {
                // On success the returned stream owns the channel, and closing the stream closes
                // the channel.
                return Channels.newInputStream(channel.position(offset));
            } catch (IOException | RuntimeException exception) {
                // If positioning fails, the channel is closed here because no stream exists yet to
                // close it.
                channel.close();
                throw exception;
            }
        }
    }
}
