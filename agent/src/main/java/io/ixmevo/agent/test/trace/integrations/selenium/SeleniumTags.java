package io.ixmevo.agent.test.trace.integrations.selenium;

/**
 * Span tag keys for a Selenium command's name, parameters, response status and value, screenshot
 * file name and BrowserStack screenshot and dashboard URLs.
 */
public interface SeleniumTags {

    String COMMAND_NAME = "selenium.command.name";

    String COMMAND_PARAMETERS = "selenium.command.params";

    String COMMAND_RESPONSE_STATUS = "selenium.command.response.status";

    String COMMAND_RESPONSE_VALUE = "selenium.command.response.value";

    String SCREENSHOT_FILENAME = "selenium.ss.filename";

    String BROWSERSTACK_SS_URL = "selenium.browserstack.ss.url";

    String BROWSERSTACK_DASHBOARD_URL = "selenium.browserstack.dashboard.url";

}
