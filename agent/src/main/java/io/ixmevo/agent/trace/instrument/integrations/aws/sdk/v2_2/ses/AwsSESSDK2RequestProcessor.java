/*
 * Tags spans for SES send-email calls made through AWS SDK v2. processRequest dispatches by
 * request type to one of three populate methods. Two flags, read once per instance, control what
 * is recorded. MASK_MAIL defaults to true, so subject, body and template data are left out unless
 * the property is set to false. MASK_MAIL_DESTINATION defaults to false, so recipients are
 * recorded unless it is set to true.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.ses;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.services.ses.model.SendEmailRequest;
import software.amazon.awssdk.services.ses.model.SendRawEmailRequest;
import software.amazon.awssdk.services.ses.model.SendTemplatedEmailRequest;

public class AwsSESSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Guards message content: subject, body and template data.
     */
    private final boolean MASK_MAIL = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.ses.mail.mask", true);
    /**
     * Guards recipient data.
     */
    private final boolean MASK_MAIL_DESTINATION = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.ses.mail.destination.mask", false);

    @Override
    public String getAwsServiceName() {
        return "ses";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SES";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Messaging";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-SES";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        // Requests of other types receive only the operation.type tag.
        if (request instanceof SendEmailRequest) {
            populateSpanTagsWithSendEmailRequest(span, (SendEmailRequest) request);
        } else if (request instanceof SendRawEmailRequest) {
            populateSpanTagsWithSendRawEmailRequest(span, (SendRawEmailRequest) request);
        } else if (request instanceof SendTemplatedEmailRequest) {
            populateSpanTagsWithSendTemplatedEmailRequest(span, (SendTemplatedEmailRequest) request);
        }
    }

    private void populateSpanTagsWithSendEmailRequest(IxmevoSpan span, SendEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.source());
        if (!MASK_MAIL_DESTINATION) {
            // The tag value is the builder returned by toBuilder(), not a string.
            span.setTag("aws.ses.mail.destination", request.destination().toBuilder());
        }
        if (!MASK_MAIL) {
            span.setTag("aws.ses.mail.subject", request.message().subject().toBuilder());
            span.setTag("aws.ses.mail.body", request.message().body().toBuilder());
        }
    }

    /**
     * A raw email carries its message as raw bytes, so no content tag is written here whatever
     * MASK_MAIL is set to.
     */
    private void populateSpanTagsWithSendRawEmailRequest(IxmevoSpan span, SendRawEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.source());
        if (!MASK_MAIL_DESTINATION) {
            // Raw requests list destinations as a plain list of addresses rather than a
            // Destination object.
            span.setTag("aws.ses.mail.destination", request.destinations());
        }
    }

    private void populateSpanTagsWithSendTemplatedEmailRequest(IxmevoSpan span, SendTemplatedEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.source());
        if (!MASK_MAIL_DESTINATION) {
            span.setTag("aws.ses.mail.destination", request.destination().toBuilder());
        }
        // The template name is always tagged; the ARN only when one is set.
        span.setTag("aws.ses.mail.template.name", request.template());
        if (request.templateArn() != null) {
            span.setTag("aws.ses.mail.template.arn", request.templateArn());
        }
        if (!MASK_MAIL) {
            // Template data can hold the values merged into the mail, so it falls under the same
            // MASK_MAIL flag as subject and body.
            span.setTag("aws.ses.mail.template.data", request.templateData());
        }
    }

}
