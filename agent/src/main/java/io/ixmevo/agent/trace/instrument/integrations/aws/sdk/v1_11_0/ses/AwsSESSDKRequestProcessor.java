/*
 * Adds Amazon SES send details to a tracing span. processRequest takes the original SDK request
 * out of the wrapped Request and tags an operation type worked out by AwsSDKHelper. It then picks
 * one of three private tag writers by the request's concrete class. Each writer tags the sender,
 * tags the recipients unless destination masking is on, and tags message content only when mail
 * masking is off. Other request types get only the operation type tag.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.ses;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.amazonaws.services.simpleemail.model.SendTemplatedEmailRequest;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

public class AwsSESSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Defaults to true, so subject, body and template data are left out of spans unless the
     * property sets it to false.
     */
    private final boolean MASK_MAIL =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.ses.mail.mask", true);
    /**
     * Defaults to false, so recipients are tagged unless the property turns masking on; it is read
     * once, when the instance is built.
     */
    private final boolean MASK_MAIL_DESTINATION =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.ses.mail.destination.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSimpleEmailService";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SES";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-SES";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // The checks run in order and at most one branch matches, so an unmatched request ends
        // with only the operation type tag.
        if (amazonWebServiceRequest instanceof SendEmailRequest) {
            populateSpanTagsWithSendEmailRequest(span, (SendEmailRequest) amazonWebServiceRequest);
        } else if (amazonWebServiceRequest instanceof SendRawEmailRequest) {
            populateSpanTagsWithSendRawEmailRequest(span, (SendRawEmailRequest) amazonWebServiceRequest);
        } else if (amazonWebServiceRequest instanceof SendTemplatedEmailRequest) {
            populateSpanTagsWithSendTemplatedEmailRequest(span, (SendTemplatedEmailRequest) amazonWebServiceRequest);
        }
    }

    private void populateSpanTagsWithSendEmailRequest(IxmevoSpan span, SendEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.getSource());
        if (!MASK_MAIL_DESTINATION) {
            span.setTag("aws.ses.mail.destination", request.getDestination());
        }
        if (!MASK_MAIL) {
            span.setTag("aws.ses.mail.subject", request.getMessage().getSubject());
            span.setTag("aws.ses.mail.body", request.getMessage().getBody());
        }
    }

    /**
     * Unlike the other two writers, this one writes no content tag whatever MASK_MAIL holds;
     * recipients come from getDestinations rather than getDestination.
     */
    private void populateSpanTagsWithSendRawEmailRequest(IxmevoSpan span, SendRawEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.getSource());
        if (!MASK_MAIL_DESTINATION) {
            span.setTag("aws.ses.mail.destination", request.getDestinations());
        }
    }

    private void populateSpanTagsWithSendTemplatedEmailRequest(IxmevoSpan span, SendTemplatedEmailRequest request) {
        span.setTag("aws.ses.mail.source", request.getSource());
        if (!MASK_MAIL_DESTINATION) {
            span.setTag("aws.ses.mail.destination", request.getDestination());
        }
        // The template name is passed to setTag without a null check, while the ARN below is
        // tagged only when present.
        span.setTag("aws.ses.mail.template.name", request.getTemplate());
        if (request.getTemplateArn() != null) {
            span.setTag("aws.ses.mail.template.arn", request.getTemplateArn());
        }
        if (!MASK_MAIL) {
            span.setTag("aws.ses.mail.template.data", request.getTemplateData());
        }
    }

}
