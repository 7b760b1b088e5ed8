/*
 * Span tag keys for SES mail: source, destination, subject and body, plus template name, ARN and
 * data.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.ses;

public interface AwsSESTags {

    String SOURCE = "aws.ses.mail.source";
    String DESTINATION = "aws.ses.mail.destination";
    String SUBJECT = "aws.ses.mail.subject";
    String BODY = "aws.ses.mail.body";
    String TEMPLATE_NAME = "aws.ses.mail.template.name";
    String TEMPLATE_ARN = "aws.ses.mail.template.arn";
    String TEMPLATE_DATA = "aws.ses.mail.template.data";

}
