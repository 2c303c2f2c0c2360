// AI Central Config: the page script sits in CentralConfig.ftl, next to the form it drives.
