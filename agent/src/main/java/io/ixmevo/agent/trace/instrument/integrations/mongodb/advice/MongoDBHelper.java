/*
 * Holds settings and helpers shared by the MongoDB 3.x and 4.x integrations: span domain and class
 * names, the property key that carries command text from span start to finish, the command masking
 * flag, the enable check, and the mapping from command name to operation type.
 */
package io.ixmevo.agent.trace.instrument.integrations.mongodb.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

public final class MongoDBHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBHelper.class);

    public static final String MONGODB_DOMAIN_NAME = "DB";
    public static final String MONGODB_CLASS_NAME = "MONGODB";

    public static final String MONGODB_DB_TYPE = "mongodb";
    public static final String MONGODB_COMMAND_PROP_NAME = "IXMEVO::MONGODB_COMMAND";

    /**
     * Read once when the class loads. It defaults to false, so command text is tagged unless the
     * property is set to true.
     */
    public static final boolean MASK_MONGODB_COMMAND =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.mongodb.command.mask", false);

    private MongoDBHelper() {
    }

    /**
     * When the MongoDB-specific property is set, it wins, even when it is false and the global
     * flag disables integrations. Otherwise the global flag decides, and with neither property set
     * the integration is enabled.
     */
    public static boolean isEnabled() {
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.mongodb.disable");
        if (disabled != null) {
            return !disabled;
        }

        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    /**
     * The checks run in order. Any name containing FIND or GET, ignoring case, is READ, so
     * findAndModify and getMore are READ. Only an exact insert or update is WRITE, and an exact
     * delete is DELETE. Anything else, such as aggregate, gives an empty string.
     */
    public static String getOperationType(String commandName) {
        if (StringUtils.toUpperCase(commandName).contains("FIND")) {
            return "READ";
        }

        if (StringUtils.toUpperCase(commandName).contains("GET")) {
            return "READ";
        }

        if ("INSERT".equalsIgnoreCase(commandName)) {
            return "WRITE";
        }

        if ("UPDATE".equalsIgnoreCase(commandName)) {
            return "WRITE";
        }

        if ("DELETE".equalsIgnoreCase(commandName)) {
            return "DELETE";
        }

        return "";
    }

}
