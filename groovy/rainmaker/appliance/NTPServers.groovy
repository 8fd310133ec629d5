import com.ibm.bedrock.appliance.NTPUtils

def getNtpServers() {
    return NTPUtils.getTimeServers() as List
}

def updateNtpServers(servers) {
    return NTPUtils.setTimeServers(servers as String[])
}
