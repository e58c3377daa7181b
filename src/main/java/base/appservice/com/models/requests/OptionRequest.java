package base.appservice.com.models.requests;

/**
 * The options call takes no parameters; an empty JSON object is sent.
 */
public class OptionRequest {
}
