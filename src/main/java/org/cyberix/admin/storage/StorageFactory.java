package org.cyberix.admin.storage;

import java.net.URI;

import org.cyberix.commons.utils.ParamBean;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Gives access to the S3 storage that the {@code S3.*} settings of {@link ParamBean} describe.
 */
public final class StorageFactory {

    /**
     * Built on the first getS3Client call and then reused; S3.* settings changed later do not
     * reach it.
     */
    private static S3Client s3Client;

    private StorageFactory() {
    }

    /**
     * Only "true", in any letter case, turns S3 on.
     */
    public static boolean isS3Activated() {
        return Boolean.parseBoolean(ParamBean.getInstance().getProperty("S3.activated", "false"));
    }

    public static String getBucketName() {
        return ParamBean.getInstance().getProperty("S3.bucketName", null);
    }

    /**
     * Returns the S3 client, built from the settings on the first call. When S3.endpoint is set,
     * the client talks to that S3-compatible server with path-style access; otherwise it uses
     * AWS's own endpoints.
     */
    public static synchronized S3Client getS3Client() {
        if (s3Client == null) {
            ParamBean params = ParamBean.getInstance();
            S3ClientBuilder builder = S3Client.builder()
                    .region(Region.of(params.getProperty("S3.region", "us-east-1")))
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                            params.getProperty("S3.accessKey", null), params.getProperty("S3.secretKey", null))));
            // The empty default keeps isBlank null-safe; a whitespace-only value counts as unset.
            String endpoint = params.getProperty("S3.endpoint", "");
            if (!endpoint.isBlank()) {
                builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
            }
            s3Client = builder.build();
        }
        return s3Client;
    }

    public static void putObject(String key, RequestBody body) {
        getS3Client().putObject(PutObjectRequest.builder().bucket(getBucketName()).key(key).build(), body);
    }
}
