/*
 * Builds the Kinesis client used by both the connector and its tasks. It also holds the
 * task-config key and separator that the connector uses to pass each task its shard ids. The
 * client gets the configured region and, in order of precedence, static keys, a named credentials
 * provider, or no explicit credentials.
 */
package com.dortavik.tesseract.kinesis;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.dortavik.tesseract.core.config.Configuration;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisConnectorUtils {

  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Written by the connector into each task config, and read by the task as its shard id list.
   */
  public static final String ASSIGNED_SHARD_IDS = "assigned.shard.ids";
  /**
   * Separator used both to join shard ids in the connector and to split them in the task.
   */
  public static final String VALUE_SEPARATOR = ",";

  public static AmazonKinesis getClient(Configuration config) {
    String region = config.getString(KinesisConnectorConfig.KINESIS_REGION);
    // Throws IllegalArgumentException for an unknown region name.
    Regions awsRegion = Regions.fromName(region);

    AmazonKinesisClientBuilder amazonKinesisClientBuilder =
        AmazonKinesisClient.builder().withRegion(awsRegion);

    String awsAccessKeyId = config.getString(KinesisConnectorConfig.AWS_ACCESS_KEY_ID.name());
    String awsSecretKeyId = config.getString(KinesisConnectorConfig.AWS_SECRET_KEY_ID.name());
    String awsCredentialsProviderClass =
        config.getString(KinesisConnectorConfig.AWS_CREDENTIAL_PROVIDER_CLASS.name());

    // Both keys must be non-empty; a lone key is ignored, and the provider setting is used
    // instead.
    if (awsAccessKeyId != null
        && !awsAccessKeyId.isEmpty()
        && awsSecretKeyId != null
        && !awsSecretKeyId.isEmpty()) {
      amazonKinesisClientBuilder.withCredentials(
          new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsAccessKeyId, awsSecretKeyId)));
    } else if (null != awsCredentialsProviderClass && !awsCredentialsProviderClass.isEmpty()) {
      AWSCredentialsProvider awsCredentialsProvider;

      switch (awsCredentialsProviderClass) {
        case "InstanceProfileCredentialsProvider":
          awsCredentialsProvider = InstanceProfileCredentialsProvider.getInstance();
          break;
        case "DefaultAWSCredentialsProviderChain":
          awsCredentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
          break;
        // Names are compared exactly, so any other spelling or class name fails here.
        default:
          throw new ConnectException(
              "The provided credentials provider class is not yet supported.");
      }

      amazonKinesisClientBuilder.withCredentials(awsCredentialsProvider);
    }

    // When neither keys nor a provider name are given, the builder is left to the SDK's default
    // credentials lookup.
    return amazonKinesisClientBuilder.build();
  }
}
