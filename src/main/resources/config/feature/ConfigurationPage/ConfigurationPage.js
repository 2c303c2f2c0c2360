// AI Central Config, as exported to the AI Designer: the page script sits in CentralConfig.ftl.
