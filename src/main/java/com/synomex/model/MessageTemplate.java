/*
 * Describes a fill-in message template with its display settings, owning group and TemplateField
 * list, and turns it into stored rows and message text. save and toOperation hand the template to
 * IntegrationCommandDAO, inserting while id is -1 and updating the row with that _id otherwise;
 * TemplateField.toOperation does the same through IntegrationCommandParamDAO. buildMessage reads
 * each field's bound EditText or Spinner and substitutes the values into the template's
 * angle-bracket placeholders, so views must be attached with setEditText or setSpinner before it
 * runs.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationCommandParamDAO;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.List;

import org.json.JSONObject;

public class MessageTemplate {
    /**
     * -1 marks a template with no stored row. save replaces it with the id from insertCommand, and
     * toOperation builds an insert while it stays -1 and an update by _id afterwards.
     */
    private int id =-1;


    private String name;
    private int sortOrder;
    private int priority;
    private boolean visible;
    private String integrationId;
    private String description;
    private String title;
    private int rowCount;
    private String hint;
    private String template;
    private String label;
    private boolean enabled;
    private boolean required;
    private String helpText;
    private String iconUrl;
    private TemplateGroup group;

    public String getHelpText(){
        return this.helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setGroup(TemplateGroup group) {
        this.group = group;
    }

    public TemplateGroup getGroup() {
        return group;
    }

    public void setTemplate(String template){
        this.template = template;
    }
    public String getTemplate(){
        return this.template;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }
    /**
     * May be null or empty, in which case buildMessage leaves the template's placeholders as they
     * are.
     */
    private List<TemplateField> fields;


    public MessageTemplate(){}

    public MessageTemplate(String name){
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }



    /**
     * Stores the template through IntegrationCommandDAO, inserting on the first save and updating
     * afterwards. An empty integrationId throws IllegalStateException before the try, so that
     * exception reaches the caller. Any other failure is only logged and leaves id unchanged.
     */
    public void save(Context context){
        if (this == null){
           return;
        }

        if (TextUtils.isEmpty(integrationId)){
            throw new IllegalStateException("Integration id is null");
        }
        try {
            IntegrationCommandDAO commandDAO = new IntegrationCommandDAO(context,this);
            if (commandDAO == null){
                return;
            }

            // Keeping the returned id makes a second save update the same row instead of inserting
            // another.
            if (this.id == -1 ){
                this.id = commandDAO.insertCommand();
            }else{
                commandDAO.updateCommand();
            }

        }catch (Exception ex){
            LogUtils.logThrowable(MessageTemplate.class.getSimpleName()+":: save(context)",ex);
        }
    }
    public void setFields(List<TemplateField> fields) {
        this.fields = fields;
    }

    public List<TemplateField> getFields() {
        return fields;
    }

    /**
     * Builds, but does not apply, an insert or update for a batch. It does not set id, so repeated
     * calls before the id is known keep producing inserts. It returns null after logging when
     * building fails.
     */
    public ContentProviderOperation toOperation(){
        try{
            IntegrationCommandDAO commandDAO = new IntegrationCommandDAO(App.getInstance().getApplicationContext(),this);
            if (this.id == -1 ){
                return ContentProviderOperation.newInsert(DatabaseContract.IntegrationCommandTable.integrationCommandUri)
                        .withValues(commandDAO.toContentValues())
                        .build();
            }else{
                 return ContentProviderOperation.newUpdate(DatabaseContract.IntegrationCommandTable.integrationCommandUri)
                         .withValues(commandDAO.toContentValues())
                         .withSelection("_id =? ",new String[]{String.valueOf(this.id)})
                         .build();
            }

        } catch (Exception e) {
            LogUtils.logThrowable(MessageTemplate.class.getSimpleName(),e);
        }
        return null;
    }

    /**
     * Builds the message text, replacing placeholders with the values of the fields.
     * @return the message, or null if a required field is empty
     */
    public String buildMessage() {
        // An exception inside the try makes the method return an empty string
        // rather than null.
        StringBuilder sb = new StringBuilder();
        try{
            // When helpText contains "help", the help text is returned verbatim and the template
            // and fields are ignored. For example, helpText "see help page" is the whole result.
            if (this.getHelpText() != null && this.getHelpText().contains("help")){

                sb.append(this.getHelpText());

            }else{
                String msg = this.getTemplate();
                // A null template yields an empty string.
                if (msg != null) {

                    if (this.getFields() != null && this.getFields().size() > 0) {
                        String[] args = new String[this.getFields().size()];
                        String format;
                        // Fields are applied in list order. The first required field found blank
                        // stops the build, so later fields are neither substituted nor flagged.
                        for (TemplateField field : this.getFields()) {

                            if (field.isSpinnerKind()){
                                // Spinner fields use the selected item's "key" wrapped in "~~".
                                // The selected item must be a JSONObject, and a missing key throws
                                // JSONException, which the catch turns into an empty result.
                                JSONObject option = (JSONObject) field.getSpinner().getSelectedItem();
                                format = "~~" + option.getString("key") + "~~";
                            }else if (!field.isRequired() && AppUtils.isBlank(field.getEditText().getText().toString())) {
                                // Allow for optional fields to be empty, replacing them with NULL.
                                format = "NULL";
                            } else {
                                if (field.isRequired() && AppUtils.isBlank(field.getEditText().getText().toString())) {
                                    // The error drawable is placed on the right of the blank
                                    // field's text box.
                                    field.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
                                    return null;
                                }
                                // Entered text is trimmed and wrapped in "~~", so " 42 " becomes
                                // "~~42~~".
                                format = "~~" + field.getEditText().getText().toString().trim() + "~~";
                            }
                            // Every occurrence of "<placeholder>" is replaced. For template "Order
                            // <id> for <name>" with id " 42 " and an optional blank name, the
                            // result is "Order ~~42~~ for NULL". Placeholders with no matching
                            // field stay in the text.
                            msg = msg.replace("<" + field.getPlaceholder() + ">", format);


                        }
                    }

                    sb.append(msg);
                }
            }

        }catch (Exception ex){
                ex.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * One input of a template. required and kind are stored as ints: required counts as true only
     * when it is 1. kind 1 means the value comes from the bound Spinner, while any other kind
     * reads the bound EditText.
     */
    public static class TemplateField {
        private String name;
        private String placeholder;
        private int required;
        private int sortOrder;
        private String label;
        private EditText editText;
        private Spinner spinner;
        private MessageTemplate template;
        private int kind;
        private String hint;
        /**
         * An id of -1 means no stored row yet, which makes toOperation build an insert; templateId
         * also starts at -1.
         */
        private int id = -1;
        private int templateId = -1;

        public String getName() {
            return name;
        }

        public void setRequired(int required) {
            this.required = required;
        }

        public void setEditText(EditText editText) {
            this.editText = editText;
        }

        public void setSpinner(Spinner spinner) {
            this.spinner = spinner;
        }

        public void setTemplate(MessageTemplate template) {
            this.template = template;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getRequired() {
            return required;
        }

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public boolean isRequired() {
            return required == 1;
        }

        public String getLabel() {
            return label;
        }

        public void setTemplateId(int templateId) {
            this.templateId = templateId;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        public Spinner getSpinner() {
            return spinner;
        }

        public EditText getEditText() {
            return editText;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public int getTemplateId() {
            return templateId;
        }

        public int getKind() {
            return kind;
        }

        public boolean isSpinnerKind() {
            return kind == 1;
        }

        public String getHint() {
            return hint;
        }

        /**
         * Builds, through IntegrationCommandParamDAO, an insert into the parameter table while id
         * is -1 and an update selected by _id otherwise. Any exception is logged and null is
         * returned.
         */
        public ContentProviderOperation toOperation() {
            try {
                IntegrationCommandParamDAO fieldDAO = new IntegrationCommandParamDAO(App.getInstance().getApplicationContext(), this);
                if (this.id == -1) {
                    return ContentProviderOperation.newInsert(DatabaseContract.IntegrationCommandParameterTable.integrationCommandParameterUri)
                            .withValues(fieldDAO.toContentValues())
                            .build();
                }
                return ContentProviderOperation.newUpdate(DatabaseContract.IntegrationCommandParameterTable.integrationCommandParameterUri)
                        .withValues(fieldDAO.toContentValues())
                        .withSelection("_id =? ", new String[]{String.valueOf(this.id)})
                        .build();
            } catch (Exception e) {
                LogUtils.logThrowable(TemplateField.class.getSimpleName(), e);
                return null;
            }
        }
    }
}
