<#-- Not shown: ConfigurationPage.getResources replaces this output with CentralConfig.ftl. -->
